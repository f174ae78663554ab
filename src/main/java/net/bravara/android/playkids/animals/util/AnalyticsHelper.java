/*
 * Sends cross-promotion popup events to Google Analytics through the tracker held by the
 * application object. A single instance is created lazily on the first getInstance call and keeps
 * that tracker. Each report method builds one event with category "Popup-CrossPromo", the promo id
 * appended to the action and the language as the label.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;

public class AnalyticsHelper {

    private static final String TAG = "AH";
    private static AnalyticsHelper instance = null;

    private Tracker googleAnalyticsTracker;

    private AnalyticsHelper(Context c) {
        // The context's application must be PlayKidsAnimalsApp, or this cast throws.
        PlayKidsAnimalsApp application = (PlayKidsAnimalsApp) c.getApplicationContext();
        googleAnalyticsTracker = application.getTracker();
    }

    public static AnalyticsHelper getInstance(Context c) {
        if (instance == null)
            instance = new AnalyticsHelper(c);
        return instance;
    }

    public void reportCrossPromoImpression(String appPromoId, String language){
        // For id "zoo" the action becomes "Impression-zoo"; the click report builds "Click-zoo"
        // the same way.
        Map<String, String> par = new HitBuilders.EventBuilder()
                .setCategory("Popup-CrossPromo")
                .setAction("Impression-"+appPromoId)
                .setLabel(language)
                .build();
        googleAnalyticsTracker.send(par);
    }
    public void reportCrossPromoClick(String appPromoId, String language){
        Map<String, String> par = new HitBuilders.EventBuilder()
                .setCategory("Popup-CrossPromo")
                .setAction("Click-"+appPromoId)
                .setLabel(language)
                .build();
        googleAnalyticsTracker.send(par);
    }
}
