/*
 * Drives the forest world's menu item through the in-app purchase flows against a store whose
 * answers each test sets. Before each test a TestStore replaces IabHelper's static store, and a
 * plain store is put back after, so its paying flag, its reachable flag and the packs in its
 * mOwned map are fixed per test. Each test starts at the menu, removes the forest's unlock, slides
 * to the forest page and taps its first item. It then either buys through the shop and the adult
 * gate or waits on the store check. Assertions read PurchasesManager, the purchases preferences,
 * the fragments shown and the tracked events.
 */
package net.bravara.android.playkids.animals.util.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.bravara.android.playkids.animals.ParentalAppTest;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.BuyAnimalShopPopupFragment;
import net.bravara.android.playkids.animals.fragment.CrossPromoPopupFragment;
import net.bravara.android.playkids.animals.fragment.DownloadingProgress;
import net.bravara.android.playkids.animals.fragment.ErrorPopup;
import net.bravara.android.playkids.animals.fragment.InappCheckPopup;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment;
import net.bravara.android.playkids.animals.fragment.zoo.ZooFragment;
import net.bravara.android.playkids.animals.util.PurchasesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The forest world through the premium path. The app unlocks the premium worlds as free when the
 * menu first shows (MenuSliderFragment.unlockLevels); each test takes that unlock back from the
 * forest so that its menu item is premium-locked.
 */
public class PurchaseTest extends ParentalAppTest {

    /** A store whose user may pay and whose servers may be out of reach. */
    static class TestStore extends IabHelper.Store {
        /**
         * False by default, so a test that wants an unpaid purchase needs no setup.
         */
        boolean paying;
        boolean reachable = true;

        /**
         * The sku is ignored: every purchase in a test gets the same answer.
         */
        @Override
        boolean pays(String sku) {
            return paying;
        }

        @Override
        boolean reachable() {
            return reachable;
        }
    }

    private final TestStore store = new TestStore();

    @Before
    public void useTestStore() {
        // The field is static and so shared by the whole process; it is set before the test starts
        // the activity, so the app sees this store from its first use.
        IabHelper.sStore = store;
    }

    @After
    public void restoreStore() {
        // Without this reset, the static field would keep this test's flags and owned packs for
        // the tests that run after it.
        IabHelper.sStore = new IabHelper.Store();
    }

    private MainActivity startWithForestLocked() {
        MainActivity main = startAtMenu();
        // The removal comes after startAtMenu because the unlock runs when the menu first shows;
        // removed earlier, it would be set again. commit writes synchronously, so the lock holds
        // before the next step.
        context().getSharedPreferences("PurchasesPreferences", 0).edit().remove("LevelUnlocked-5").commit();
        return main;
    }

    /** The forest page's museum item, reached through the first page's slider to the premium worlds. */
    private MenuListFragment forestPage(MainActivity main) {
        // page gives null until the home page's view exists, so the click waits for it.
        settle(() -> page(main, R.drawable.menu_header_home) != null);
        page(main, R.drawable.menu_header_home).getView().findViewById(R.id.menu_list_right_slider).performClick();
        settle(() -> page(main, R.drawable.menu_header_forest) != null);
        return page(main, R.drawable.menu_header_forest);
    }

    private MenuListFragment page(MainActivity main, int header) {
        // Pages are the child fragments of the "Item List" fragment, told apart by the header
        // drawable in their arguments.
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("Item List").getChildFragmentManager().getFragments()) {
            // Pages without a view yet are skipped, so the caller gets only a page that can be
            // clicked.
            if (page.getArguments().getInt("animalHeaderDrawable") == header && page.getView() != null) {
                return (MenuListFragment) page;
            }
        }
        return null;
    }

    private void tapForest(MenuListFragment forest) {
        ((ViewGroup) forest.getView().findViewById(R.id.menu_list_items)).getChildAt(0).performClick();
    }

    /** From the shop's buy button through the adult gate to the store's answer. */
    private void buyInShop(MainActivity main) throws Exception {
        // The forest tap opens the shop popup asynchronously, so the buy button is reached only
        // once the popup is found.
        settle(() -> find(main, BuyAnimalShopPopupFragment.class) != null);
        find(main, BuyAnimalShopPopupFragment.class).getView().findViewById(R.id.buy_all).performClick();
        passGate(main);
        settle(() -> true);
    }

    @Test
    public void paidPurchaseEnablesStoresAndOpensTheItem() throws Exception {
        store.paying = true;
        MainActivity main = startWithForestLocked();
        MenuListFragment forest = forestPage(main);
        tapForest(forest);
        buyInShop(main);

        PurchasesManager purchases = PurchasesManager.getInstance(main);
        assertTrue(purchases.isLevelHabilited("level_forest"));
        assertTrue(context().getSharedPreferences("PurchasesPreferences", 0).getBoolean("LevelHabilitated-level_forest", false));
        // The shop's buy_all button buys "pack_all", not the forest's own pack, so that is the key
        // the store records.
        assertTrue(store.mOwned.containsKey("pack_all"));
        // The menu item is read from the page's arguments, so isLocked is checked against the
        // purchase state, not the drawn view.
        MenuListFragment.MenuItem item = forest.getArguments().<MenuListFragment.MenuItem>getParcelableArrayList("menuItems").get(0);
        assertFalse(item.isLocked(main));
        settle(() -> find(main, ZooFragment.class) != null);
        // The item opened after the purchase is a ZooFragment whose original level is
        // LEVEL_TRIVIA_ALL.
        assertEquals(MainActivity.LEVEL_TRIVIA_ALL, find(main, ZooFragment.class).getArguments().getString(MainActivity.ORIGINAL_LEVEL_NAME));
        assertTrue(tracked("Store", "compra-realizada"));
        // Once the remote config fetch for the new user property is done, the purchase's promo shows.
        settle(() -> find(main, CrossPromoPopupFragment.class) != null);
    }

    @Test
    public void unpaidPurchaseShowsTheErrorAndEnablesNothing() throws Exception {
        // paying stays false, so the store refuses the purchase.
        MainActivity main = startWithForestLocked();
        tapForest(forestPage(main));
        buyInShop(main);

        settle(() -> find(main, ErrorPopup.class) != null);
        assertEquals(ErrorPopup.ErrorTypes.INAPP, find(main, ErrorPopup.class).getArguments().getSerializable(ErrorPopup.ERROR_TYPE));
        // userHasPurchased being false shows that no pack was enabled by the refusal.
        assertFalse(PurchasesManager.getInstance(main).userHasPurchased());
        assertTrue(tracked("Store", "compra-fallo"));
    }

    @Test
    public void storeCheckWaitsForTheInventoryThenOpensTheOwnedItem() {
        // The store is out of reach while the app starts, then reachable again with pack_forest
        // owned before the tap, so the owned pack is found only by the check the tap starts.
        store.reachable = false;
        MainActivity main = startWithForestLocked();
        MenuListFragment forest = forestPage(main);
        store.reachable = true;
        store.mOwned.put("pack_forest", new Purchase("order.1", "pack_forest", ""));
        tapForest(forest);
        // Runs the pending fragment transactions so the check popup is attached and findable right
        // after the tap.
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(find(main, InappCheckPopup.class));

        settle(() -> find(main, DownloadingProgress.class) != null);
        // The check popup is gone once the download screen for level_forest shows.
        assertNull(find(main, InappCheckPopup.class));
        assertEquals("level_forest", find(main, DownloadingProgress.class).getArguments().getString(DownloadingProgress.SHOW_LEVEL));
        assertTrue(PurchasesManager.getInstance(main).isLevelHabilited("level_forest"));
    }

    @Test
    public void storeOutOfReachEndsTheCheckInTheUnavailableError() {
        // The store stays out of reach for the whole test, so the check ends in INAPP_UNAVAILABLE.
        store.reachable = false;
        MainActivity main = startWithForestLocked();
        tapForest(forestPage(main));
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(find(main, InappCheckPopup.class));

        settle(() -> find(main, ErrorPopup.class) != null);
        assertNull(find(main, InappCheckPopup.class));
        assertEquals(ErrorPopup.ErrorTypes.INAPP_UNAVAILABLE, find(main, ErrorPopup.class).getArguments().getSerializable(ErrorPopup.ERROR_TYPE));
    }
}
