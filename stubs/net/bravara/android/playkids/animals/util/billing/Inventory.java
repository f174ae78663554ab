// Stands in for the Play billing client: what an inventory query returned.
package net.bravara.android.playkids.animals.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The SKU listings and owned purchases of one query. A new Inventory is empty.
 */
public class Inventory {

    private Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Inventory() {
    }

    /**
     * Returns null for a SKU the store did not list.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
