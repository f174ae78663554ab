// Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics: one
// instance per process, making trackers from the app's analytics XML resource.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Entry point of the analytics stand-in: gives the logger and builds trackers.
 */
public class GoogleAnalytics {

    private static final String TRACKING_ID = "ga_trackingId";

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final Logger mLogger = new Logger();

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Builds a tracker whose tracking id is the {@code <string name="ga_trackingId">} of the given
     * XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(readTrackingId(configResId), mLogger);
    }

    private String readTrackingId(int configResId) {
        XmlResourceParser parser = mContext.getResources().getXml(configResId);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && TRACKING_ID.equals(parser.getAttributeValue(null, "name"))) {
                    return parser.nextText().trim();
                }
                event = parser.next();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read analytics config " + configResId, e);
        } finally {
            parser.close();
        }
        return null;
    }
}
