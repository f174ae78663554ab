// Stands in for the Play billing client: the store's listing of one SKU.
package net.bravara.android.playkids.animals.util.billing;

/**
 * Price and title of a SKU as the store shows them, e.g. "US$ 0.99", 990000 micros, "USD".
 */
public class SkuDetails {

    private String mSku;
    private String mPrice;
    private long mPriceAmountMicros;
    private String mPriceCurrencyCode;
    private String mTitle;

    SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode,
               String title) {
        mSku = sku;
        mPrice = price;
        mPriceAmountMicros = priceAmountMicros;
        mPriceCurrencyCode = priceCurrencyCode;
        mTitle = title;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }
}
