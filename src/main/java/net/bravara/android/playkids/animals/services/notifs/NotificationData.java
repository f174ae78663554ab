/*
 * Turns a notification JSON payload into a typed object. parseData reads the "type" field and, for
 * the market type with both a package name and a market URL present, builds a
 * MarketNotificationData. Any other input yields null: a null object, an unknown type, or a market
 * payload with a missing or empty field. The incomplete market case is also logged.
 */
package net.bravara.android.playkids.animals.services.notifs;

import android.util.Log;

import org.json.JSONObject;

class NotificationData {

    private static final String TAG = "NotificationData";

    private final String type;

    public NotificationData(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static NotificationData parseData(JSONObject data) {
        if (data != null) {
            // optString with a null default returns null when the key is absent, and
            // MARKET_TYPE.equals(null) is false.
            final String type = data.optString(NOTIFICATION_KEY_TYPE, null);
            if (MARKET_TYPE.equals(type)) {
                final String marketUrl = data.optString(MarketNotificationData.NOTIFICATION_KEY_MARKET_URL, "");
                final String packageName = data.optString(MarketNotificationData.NOTIFICATION_KEY_PACKAGE_NAME, "");
                if (marketUrl.isEmpty() || packageName.isEmpty()) {
                    Log.e(TAG, "Error in market notif: " + packageName + " " + marketUrl);
                } else {
                    return new MarketNotificationData(type, packageName, marketUrl);
                }
            }
        }
        return null;
    }


    public boolean isMarketNotif() {
        // Instances built by parseData always hold the market type, so for them this returns true.
        return type.equals(MARKET_TYPE);
    }

    public final static String NOTIFICATION_KEY_TYPE = "type";
    public final static String MARKET_TYPE = "market";


    public static class MarketNotificationData extends NotificationData {
        public final static String NOTIFICATION_KEY_MARKET_URL = "market_url";
        public final static String NOTIFICATION_KEY_PACKAGE_NAME = "package_name";

        private final String packageName;

        private final String marketUrl;

        /**
         * Private, so parseData is the only way to create one, and it has already checked that
         * both strings are non-empty.
         */
        private MarketNotificationData(String type, String packageName,
                                       String marketUrl) {
            super(type);
            this.packageName = packageName;
            this.marketUrl = marketUrl;
        }


        public String getPackageName() {
            return packageName;
        }

        public String getMarketUrl() {
            return marketUrl;
        }

    }


}
