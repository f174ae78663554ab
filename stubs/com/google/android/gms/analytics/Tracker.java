// Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker: adds the tracker's
// own parameters to each hit, keeps every hit it is sent and logs it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracker of the analytics stand-in; nothing leaves the device, the hits stay readable through
 * {@link #getHits()}.
 */
public class Tracker {

    private final String mTrackingId;
    private final Logger mLogger;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(String trackingId, Logger logger) {
        mTrackingId = trackingId;
        mLogger = logger;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public boolean isAdvertisingIdCollectionEnabled() {
        return mAdvertisingIdCollection;
    }

    /**
     * Sets the screen name sent ("&cd") with this and every later hit.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Records a hit built by {@link HitBuilders}, with the tracking id and the current screen name.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        hit.putAll(params);
        mHits.add(hit);
        mLogger.info("Hit sent: " + hit);
    }

    /**
     * Returns a copy of the hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(mHits);
    }
}
