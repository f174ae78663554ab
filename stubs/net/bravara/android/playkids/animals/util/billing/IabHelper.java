// Stands in for the Play billing client (the in-app billing helper the app talks to). There is no
// app store here: this one answers unpaid, and only a test in this package can make it pay.
package net.bravara.android.playkids.animals.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store client. Every answer is posted to the main thread, never given from inside the call, and
 * none is delivered after dispose.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The store behind every helper. The default one never takes a payment; only code in this
     * package (tests) can put another in its place.
     */
    static Store sStore = new Store();

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Setup successful."));
            }
        });
    }

    /**
     * Lists the details of the given SKUs the store knows and every purchase the user owns; fails
     * with no inventory while the store cannot be reached.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        if (!sStore.reachable()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(new IabResult(
                            BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Store unreachable."), null);
                }
            });
            return;
        }
        final Inventory inventory = new Inventory();
        for (Purchase purchase : sStore.mOwned.values()) {
            inventory.addPurchase(purchase);
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (sStore.mDetails.containsKey(sku)) {
                    inventory.addSkuDetails(sStore.mDetails.get(sku));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * An owned SKU answers ITEM_ALREADY_OWNED; an unpaid one an error and no Purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener,
                                   String extraData) {
        final IabResult result;
        final Purchase purchase;
        if (sStore.mOwned.containsKey(sku)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
            purchase = null;
        } else if (sku != null && sStore.pays(sku)) {
            purchase = new Purchase("order." + (sStore.mOwned.size() + 1), sku, extraData);
            sStore.mOwned.put(sku, purchase);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment not made.");
            purchase = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * The purchase flow opens no activity, so no result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }

    /**
     * The app store's side: the SKUs it lists and the ones this user owns.
     */
    static class Store {
        final Map<String, SkuDetails> mDetails = new HashMap<>();
        final Map<String, Purchase> mOwned = new HashMap<>();

        /**
         * Whether the user pays for the SKU. Nobody pays here.
         */
        boolean pays(String sku) {
            return false;
        }

        /**
         * Whether the store's servers answer queries. They always do here.
         */
        boolean reachable() {
            return true;
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
