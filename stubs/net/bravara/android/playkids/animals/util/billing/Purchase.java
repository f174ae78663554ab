// Stands in for the Play billing client: one item the store says the user owns.
package net.bravara.android.playkids.animals.util.billing;

/**
 * An owned SKU with the developer payload sent when it was bought.
 */
public class Purchase {

    public static final int PURCHASE_STATE_PURCHASED = 0;

    private String mOrderId;
    private String mSku;
    private String mDeveloperPayload;
    private int mPurchaseState;

    Purchase(String orderId, String sku, String developerPayload) {
        mOrderId = orderId;
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mPurchaseState = PURCHASE_STATE_PURCHASED;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
