/*
 * Holds one cross-promotion popup: its id, image and link URLs, target package and the events that
 * may trigger it. It also remembers which triggers have already shown it. The events string is
 * parsed once in the constructor into Event objects, each a session number paired with an app
 * status such as opening or closing. The static helpers hasBeenShown and setAsShown share one
 * SharedPreferences key per popup id and timing, holding comma-joined "session-status" pairs.
 * validCrossPromoData screens raw values before an object is built, and the session wildcard flag
 * starts false and is only set through enableSessionWildcard.
 */
package net.bravara.android.playkids.animals.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CrossPromoPopupData {
    private static final String TAG = "CrossPromoPopupData";

    private String id;
    private String imageUrl;
    private String linkUrl;
    private List<Event> events;
    private boolean sessionWildcard;
    private String packageName;

    /**
     * Status codes and the labels below map one to one: getAppStatusLabel turns a code into its
     * label, and parseEvents turns a label back into a code.
     */
    public static final int STATUS_OPENING = 0;
    public static final int STATUS_CLOSING = 1;
    public static final int STATUS_PARENTAL_GATE = 2;
    public static final int STATUS_PURCHASE = 3;

    private static final String STATUS_OPENING_LABEL = "_abrir";
    private static final String STATUS_CLOSING_LABEL = "_cerrar";
    private static final String STATUS_PARENTAL_GATE_LABEL = "_gate";
    private static final String STATUS_PURCHASE_LABEL = "_purchase";

    public static String getAppStatusLabel(int status) {
        switch (status) {
            case STATUS_OPENING:
                return STATUS_OPENING_LABEL;
            case STATUS_CLOSING:
                return STATUS_CLOSING_LABEL;
            case STATUS_PARENTAL_GATE:
                return STATUS_PARENTAL_GATE_LABEL;
            case STATUS_PURCHASE:
                return STATUS_PURCHASE_LABEL;
            default:
                throw new IllegalArgumentException("Not a status: " + status);
        }
    }

    public CrossPromoPopupData(String id, String imageUrl, String linkUrl, String events, String packageName) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.events = parseEvents(events);
        this.packageName = packageName;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean isSessionWildcard() {
        return sessionWildcard;
    }

    private List<Event> parseEvents(String events) {
        List<Event> ret = new ArrayList<>();
        // Example: "3_abrir, 5_cerrar" splits into "3_abrir" and " 5_cerrar"; after trimming these
        // give Event(3, STATUS_OPENING) and Event(5, STATUS_CLOSING). Empty pieces, such as one
        // between ",,", are skipped.
        String[] split = events.split(",");
        if(split.length > 0) {
            for(String eventStr : split) {
                eventStr = eventStr.trim();
                if(!eventStr.isEmpty()) {
                    int appStatus;
                    int appSession;

                    String appStatusStr;
                    // Labels are tried in this fixed order, and the first one contained in the
                    // entry wins.
                    if(eventStr.contains(STATUS_OPENING_LABEL)) {
                        appStatus = STATUS_OPENING;
                        appStatusStr = STATUS_OPENING_LABEL;
                    } else if(eventStr.contains(STATUS_CLOSING_LABEL)) {
                        appStatus = STATUS_CLOSING;
                        appStatusStr = STATUS_CLOSING_LABEL;
                    } else if(eventStr.contains(STATUS_PARENTAL_GATE_LABEL)) {
                        appStatus = STATUS_PARENTAL_GATE;
                        appStatusStr = STATUS_PARENTAL_GATE_LABEL;
                    } else if(eventStr.contains(STATUS_PURCHASE_LABEL)) {
                        appStatus = STATUS_PURCHASE;
                        appStatusStr = STATUS_PURCHASE_LABEL;
                    } else {
                        Log.e("ParseCrossPromo", "Invalid label in: " + eventStr);
                        continue;
                    }

                    try {
                        // The text before the label must be a whole integer, so "_abrir" or
                        // "x_abrir" fail here and the entry is dropped, while any text after the
                        // label is ignored.
                        appSession = Integer.parseInt(eventStr.substring(0, eventStr.indexOf(appStatusStr)));
                    } catch (NumberFormatException e) {
                        Log.e("ParseCrossPromo", "Invalid session in: " + eventStr);
                        e.printStackTrace();
                        continue;
                    }

                    ret.add(new Event(appSession, appStatus));
                }
            }
        }

        return ret;
    }

    public List<Event> getEvents() {
        return events;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * label holds one of the STATUS_ codes, not the label text.
     */
    public static class Event {
        int session;
        int label;

        public Event(int session, int label) {
            this.session = session;
            this.label = label;
        }

        public int getSession() {
            return session;
        }

        public int getLabel() {
            return label;
        }
    }

    /**
     * Example: a stored value ",2-0,4-1" splits into "", "2-0" and "4-1", so session 4 with status
     * 1 matches. The empty piece left by setAsShown's leading comma never matches.
     */
    public static boolean hasBeenShown(Context context, CrossPromoPopupData data, long session, int appStatus, String timing) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String lastShownKey = "LastShown" + data.getId() + "_" + timing;
        String lastShownValue = prefs.getString(lastShownKey, "");
        String[] split = lastShownValue.split(",");
        for(String shown : split) {
            String comp = session + "-" + appStatus;
            Log.d(TAG, "hasBeenShown LastShown" + data.getId() + " " + shown + " " + comp + "?");
            if(shown.equals(comp)) {
                Log.d(TAG, "YES");
                return true;
            }
        }
        return false;
    }

    public static void setAsShown(Context context, CrossPromoPopupData data, long session, int appStatus, String timing) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String lastShownKey = "LastShown" + data.getId() + "_" + timing;
        String lastShownValue = prefs.getString(lastShownKey, "");
        Log.d(TAG, "setAsShown " + lastShownKey + " " + session + "-" + appStatus);
        // Each call appends a new pair, so the value only grows and a repeated pair is stored
        // twice. apply() updates the in-memory preferences at once, so a following hasBeenShown
        // already sees the new pair.
        prefs.edit().putString(lastShownKey, lastShownValue + "," + session + "-" + appStatus).apply();
    }

    /**
     * Both URLs must start with "http", which also admits https; the id may be empty, and
     * packageName is not checked.
     */
    public static boolean validCrossPromoData(String imageUrl, String linkUrl, String crossPromoId, String events) {
        return imageUrl != null && !imageUrl.trim().isEmpty() && imageUrl.startsWith("http") &&
                linkUrl != null && !linkUrl.trim().isEmpty() && linkUrl.startsWith("http") &&
                crossPromoId != null &&
                events != null && !events.trim().isEmpty();
    }

    public void enableSessionWildcard() {
        sessionWildcard = true;
    }
}
