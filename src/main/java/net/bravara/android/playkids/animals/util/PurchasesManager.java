package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.services.DownloadPackService;
import net.bravara.android.playkids.animals.util.billing.Inventory;
import net.bravara.android.playkids.animals.util.billing.SkuDetails;
import net.bravara.android.playkids.animals.view.BuyAnimalComponent;

/**
 * Keeps which levels are unlocked, which worlds are bought (habilitated) and downloaded, and the
 * store items with their prices. State lives in the "PurchasesPreferences" file; the download
 * server is the "download_server_url" setting of the default preferences.
 */
public class PurchasesManager {

    /**
     * The worlds shipped with the app: always downloaded, their museums always unlocked.
     */
    public static final List<String> freeStages = Arrays.asList(
            "level_home", "level_farm", "level_jungle", "level_sea");
    /**
     * The worlds whose packs come from the download server, in level numbers 5 to 8.
     */
    public static final List<String> premiumStages = Arrays.asList(
            "level_forest", "level_birds", "level_ice", "level_dinos");

    private static final String DEFAULT_DOWNLOAD_URL = "http://127.0.0.1:8765/";
    private static final String DOWNLOAD_URL_SETTING = "download_server_url";
    private static final String PREFERENCES = "PurchasesPreferences";
    private static final String LAST_LEVEL_UNLOCKED = "LastLevelUnlocked";
    private static final String LEVEL_UNLOCKED = "LevelUnlocked-";
    private static final String LEVEL_HABILITATED = "LevelHabilitated-";
    private static final String LEVEL_DOWNLOADED = "LevelDownloaded-";

    /**
     * The store items: level name, SKU, and the price shown until the store answers, as text and
     * in micros. The two four-world offers list the same worlds in different orders and are sold
     * under different SKUs, the notification one at its own price.
     */
    private static final String[][] ITEMS = {
            {"level_forest", "pack_forest", "US$ 0.99", "990000"},
            {"level_birds", "pack_birds", "US$ 0.99", "990000"},
            {"level_ice", "pack_ice", "US$ 0.99", "990000"},
            {"level_dinos", "pack_insects", "US$ 0.99", "990000"},
            {MainActivity.LEVEL_OFFER_ALL, "pack_premium", "US$ 2.99", "2990000"},
            {MainActivity.LEVEL_OFFER_ALL_LOCAL, "pack_premium_offer", "US$ 1.99", "1990000"},
            {MainActivity.LEVEL_TRIVIA_ALL, "pack_all", "US$ 3.99", "3990000"}};

    private static volatile PurchasesManager instance;

    private Context mContext;
    private Map<String, String> mSkus = new HashMap<>();
    private Map<String, String> mPrices = new HashMap<>();
    private Map<String, String> mMicroPrices = new HashMap<>();
    private Map<String, String> mCurrencies = new HashMap<>();
    private Map<String, String> mTitles = new HashMap<>();

    public static PurchasesManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PurchasesManager.class) {
                if (instance == null) {
                    instance = new PurchasesManager(context);
                }
            }
        }

        return instance;
    }

    private PurchasesManager(Context context) {
        mContext = context.getApplicationContext();
        for (String[] item : ITEMS) {
            mSkus.put(item[0], item[1]);
            mPrices.put(item[0], item[2]);
            mMicroPrices.put(item[0], item[3]);
            mCurrencies.put(item[0], "USD");
            mTitles.put(item[0], item[0]);
        }
    }

    /**
     * "level_ice|level_dinos" gives both names; a name without "|" gives itself.
     */
    public static List<String> getSublevelsOrSelf(String levelName) {
        return new ArrayList<>(Arrays.asList(levelName.split("\\|")));
    }

    /**
     * One id per set of worlds, whatever their order: a bit per world above 0x1000.
     */
    public static int getNotificationId(String levelName) {
        List<String> stages = new ArrayList<>(freeStages);
        stages.addAll(premiumStages);
        int id = 0x1000;
        for (String sublevel : getSublevelsOrSelf(levelName)) {
            id |= 1 << (stages.indexOf(sublevel) + 1);
        }
        return id;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    //region LEVELS

    /**
     * Also makes it the last level unlocked, which the menu shows with the lock animation.
     */
    public void unlockLevel(int level) {
        getPreferences().edit()
                .putBoolean(LEVEL_UNLOCKED + level, true)
                .putInt(LAST_LEVEL_UNLOCKED, level)
                .commit();
    }

    /**
     * The museums of the free worlds (1 to 4) are always unlocked; any other level once
     * unlockLevel was called for it.
     */
    public boolean isLevelUnlocked(int level) {
        return (level >= 1 && level <= getCountFreeStages())
                || getPreferences().getBoolean(LEVEL_UNLOCKED + level, false);
    }

    /**
     * The default level (8) means there is no unlock left to animate.
     */
    public int getLastLevelUnlocked() {
        return getPreferences().getInt(LAST_LEVEL_UNLOCKED,
                LevelManager.getInstance(mContext).getDefaultLevel());
    }

    public void onAnimationShown() {
        getPreferences().edit()
                .putInt(LAST_LEVEL_UNLOCKED, LevelManager.getInstance(mContext).getDefaultLevel())
                .commit();
    }

    public int getCountFreeStages() {
        return freeStages.size();
    }

    /**
     * True when every world in the name was bought; free worlds count only when bought too (in the
     * pack of all).
     */
    public boolean isLevelHabilited(String levelName) {
        for (String sublevel : getSublevelsOrSelf(levelName)) {
            if (!getPreferences().getBoolean(LEVEL_HABILITATED + sublevel, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The worlds the shop pages through.
     */
    public List<String> getAvailableLevels() {
        return new ArrayList<>(premiumStages);
    }
    //endregion

    //region DOWNLOADS

    /**
     * Base of every server URL, ending in "/".
     */
    public String getBaseDownloadURL() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(DOWNLOAD_URL_SETTING, DEFAULT_DOWNLOAD_URL);
    }

    /**
     * True when every world in the name is free or its pack was downloaded.
     */
    public boolean isLevelDownloaded(String levelName) {
        for (String sublevel : getSublevelsOrSelf(levelName)) {
            if (!freeStages.contains(sublevel)
                    && !getPreferences().getBoolean(LEVEL_DOWNLOADED + sublevel, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The memory game plays from the same packs as the museum and the quiz.
     */
    public boolean isMemotestDownloaded(String levelName) {
        return isLevelDownloaded(levelName);
    }

    /**
     * Starts one pack download per world of the name still missing. Each pack is
     * "<base URL><world>.zip", e.g. "level_forest.zip", unzipped into the pack path; all of them
     * share the notification of the requested name.
     */
    public void initializeLevelDownload(String levelName) {
        for (String sublevel : getSublevelsOrSelf(levelName)) {
            if (!isLevelDownloaded(sublevel)) {
                Intent intent = new Intent(mContext, DownloadPackService.class);
                intent.setAction(DownloadPackService.DOWNLOAD_ACTION);
                intent.putExtra(DownloadPackService.URL_TO_DOWNLOAD,
                        getBaseDownloadURL() + sublevel + ".zip");
                intent.putExtra(DownloadPackService.TEMP_PATH,
                        MainActivity.getTempPath(mContext) + "/" + sublevel);
                intent.putExtra(DownloadPackService.FINAL_PATH, MainActivity.getPackPath(mContext));
                intent.putExtra(DownloadPackService.LEVEL_NAME, sublevel);
                intent.putExtra(DownloadPackService.NOTIFICATION_NAME, levelName);
                mContext.startService(intent);
            }
        }
    }

    public void downloadedItem(String levelName) {
        getPreferences().edit().putBoolean(LEVEL_DOWNLOADED + levelName, true).commit();
    }

    public int getDownloadImage(String levelName) {
        switch (levelName) {
            case "level_home":
                return R.drawable.menu_header_home;
            case "level_farm":
                return R.drawable.menu_header_farm;
            case "level_jungle":
                return R.drawable.menu_header_jungle;
            case "level_sea":
                return R.drawable.menu_header_sea;
            case "level_forest":
                return R.drawable.menu_header_forest;
            case "level_birds":
                return R.drawable.menu_header_birds;
            case "level_ice":
                return R.drawable.menu_header_ice;
            case "level_dinos":
                return R.drawable.menu_header_insects;
            default:
                return R.drawable.buy_pack_all;
        }
    }

    /**
     * A name of several worlds is the pack of all.
     */
    public int getDownloadDescription(String levelName) {
        switch (levelName) {
            case "level_home":
                return R.string.menu_home;
            case "level_farm":
                return R.string.menu_farm;
            case "level_jungle":
                return R.string.menu_jungle;
            case "level_sea":
                return R.string.menu_sea;
            case "level_forest":
                return R.string.buy_forest;
            case "level_birds":
                return R.string.buy_birds;
            case "level_ice":
                return R.string.buy_ice;
            case "level_dinos":
                return R.string.buy_dinos;
            default:
                return R.string.buy_pack_all;
        }
    }
    //endregion

    //region PURCHASES

    /**
     * Every item holds a premium world, so one bought premium world means a purchase.
     */
    public boolean userHasPurchased() {
        for (String stage : premiumStages) {
            if (isLevelHabilited(stage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every premium world was bought.
     */
    public boolean userIsFullPremium() {
        for (String stage : premiumStages) {
            if (!isLevelHabilited(stage)) {
                return false;
            }
        }
        return true;
    }

    public List<String> getItemsIds() {
        List<String> skus = new ArrayList<>();
        for (String[] item : ITEMS) {
            skus.add(item[1]);
        }
        return skus;
    }

    /**
     * Null for a name that is not sold.
     */
    public String getSkuForLevel(String levelName) {
        return mSkus.get(levelName);
    }

    /**
     * Null for a SKU that is not sold.
     */
    public String getLevelFromSku(String sku) {
        for (Map.Entry<String, String> entry : mSkus.entrySet()) {
            if (entry.getValue().equals(sku)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Marks every world of the bought item habilitated; it stays so.
     */
    public void enableItem(String levelName) {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String sublevel : getSublevelsOrSelf(levelName)) {
            editor.putBoolean(LEVEL_HABILITATED + sublevel, true);
        }
        editor.commit();
    }

    /**
     * Takes prices and titles of the items the store listed and enables the items it says are
     * owned. Items it does not mention keep what they had, so an empty inventory changes nothing.
     */
    public void actualizeItems(Inventory inventory) {
        for (String[] item : ITEMS) {
            SkuDetails details = inventory.getSkuDetails(item[1]);
            if (details != null) {
                mPrices.put(item[0], details.getPrice());
                mMicroPrices.put(item[0], String.valueOf(details.getPriceAmountMicros()));
                mCurrencies.put(item[0], details.getPriceCurrencyCode());
                mTitles.put(item[0], details.getTitle());
            }
            if (inventory.hasPurchase(item[1])) {
                enableItem(item[0]);
            }
        }
    }

    /**
     * "" for a name that is not sold, so no price is shown.
     */
    public String getPriceForItem(String levelName) {
        String price = mPrices.get(levelName);
        return price != null ? price : "";
    }

    public String getMicroPriceForItem(String levelName) {
        return mMicroPrices.get(levelName);
    }

    public String getCurrencyForItem(String levelName) {
        return mCurrencies.get(levelName);
    }

    public String getTitleForItem(String levelName) {
        return mTitles.get(levelName);
    }

    /**
     * For a premium world: the world itself and the pack of all. Empty for any other name.
     */
    public List<BuyAnimalComponent.AnimalItem> getAvailablePurchases(String levelName) {
        List<BuyAnimalComponent.AnimalItem> items = new ArrayList<>();
        if (premiumStages.contains(levelName)) {
            items.add(new BuyAnimalComponent.AnimalItem(getDownloadImage(levelName),
                    getDownloadImage(levelName))
                    .setFirstLineDescription(getDownloadDescription(levelName))
                    .setLevelName(levelName));
            items.add(getPackAll());
        }
        return items;
    }

    public BuyAnimalComponent.AnimalItem getPackAll() {
        return new BuyAnimalComponent.AnimalItem(R.drawable.buy_pack_all, R.drawable.buy_pack_all_small)
                .setFirstLineDescription(R.string.buy_pack_all)
                .setLevelName(MainActivity.LEVEL_TRIVIA_ALL);
    }
    //endregion
}
