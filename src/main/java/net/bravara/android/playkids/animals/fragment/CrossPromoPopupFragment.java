/*
 * Shows a cross-promotion popup whose id, status, image URL and link URL arrive as fragment
 * arguments built by getInstance. onCreateView hides the background until ImageModule reports a
 * successful image load through onLoadFinished, records an impression, and wires the download
 * button either straight to the link or to the adult gate. Touches on the image are forwarded as
 * presses of the download button. Taps on the background or the close button and the back key all
 * pop the back stack. getPopupToShow picks the first popup that has a matching event, whose app is
 * not installed and which has not been shown yet.
 */
package net.bravara.android.playkids.animals.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.OnBackPressedListener;
import net.bravara.android.playkids.animals.data.CrossPromoPopupData;
import net.bravara.android.playkids.animals.util.AnalyticsHelper;
import net.bravara.android.playkids.animals.util.ImageModule;
import net.bravara.android.playkids.animals.util.InstalledAppsChecker;

public class CrossPromoPopupFragment extends Fragment implements View.OnClickListener, OnBackPressedListener, ImageModule.LoadFinishedCallback {

    private static final String TAG = "CrossPromoPopup";
    /**
     * Bundle keys shared by getInstance and onCreateView; both must use the same constants.
     */
    private static final String POPUP_ID_ARG = "id_argument";
    private static final String STATUS_ARG = "status_argument";
    private static final String POPUP_URL_ARG = "url_argument";
    private static final String POPUP_IMAGE_ARG = "image_argument";
    private static final String OPEN_ADULT_GATE = "open_adult_gate";

    /**
     * Copies the popup's id, image URL and link URL into the arguments so the fragment reads
     * everything it needs from its bundle.
     */
    public static CrossPromoPopupFragment getInstance(CrossPromoPopupData popupToShow, String status, boolean openAdultGate) {
        Bundle arguments = new Bundle();
        arguments.putString(POPUP_ID_ARG, popupToShow.getId());
        arguments.putString(STATUS_ARG, status);
        arguments.putString(POPUP_IMAGE_ARG, popupToShow.getImageUrl());
        arguments.putString(POPUP_URL_ARG, popupToShow.getLinkUrl());
        arguments.putBoolean(OPEN_ADULT_GATE, openAdultGate);

        CrossPromoPopupFragment result = new CrossPromoPopupFragment();
        result.setArguments(arguments);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String status = getArguments().getString(STATUS_ARG);
        final String popupId = getArguments().getString(POPUP_ID_ARG);
        final String popupImage = getArguments().getString(POPUP_IMAGE_ARG);
        final String url = getArguments().getString(POPUP_URL_ARG);
        final boolean openAdultGate = getArguments().getBoolean(OPEN_ADULT_GATE);

        View root = inflater.inflate(R.layout.cross_promo_fragment, container, false);

        ImageView image = (ImageView) root.findViewById(R.id.dialog_crosspromo_image);
        // Passes this fragment as the callback, so onLoadFinished decides whether the popup
        // becomes visible.
        ImageModule.loadImage(popupImage, image, this);
        image.setOnClickListener(null);

        final TextView download = (TextView) root.findViewById(R.id.dialog_crosspromo_button);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the gate the link opens at once. With the gate, the id, status and URL
                // are handed to the adult gate instead.
                if (!openAdultGate) {
                    enterLinkedUrl(getActivity(), popupId, status, url);
                } else {
                    openAdultGate(popupId, status, url);
                }
            }
        });
        // Makes the whole image act as the download button. DOWN shows the button pressed, UP
        // clicks it if it is still pressed, and any other action, such as a move, cancels the
        // press once the finger leaves the image.
        root.findViewById(R.id.dialog_crosspromo_image).setOnTouchListener(new View.OnTouchListener() {
            // Buffers reused by isViewInBounds so bounds checks during moves don't allocate.
            Rect outRect = new Rect();

            int[] location = new int[2];

            // True from DOWN until UP or until the finger leaves the image; UP triggers a click
            // only while this is set.
            boolean pressed;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "onTouch: DOWN");
                    download.setPressed(true);
                    pressed = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "onTouch: UP");
                    if (pressed) {
                        download.setPressed(false);
                        pressed = false;
                        download.performClick();
                    }
                } else {
                    Log.d(TAG, "onTouch: other " + event.getAction());
                    if (!isViewInBounds(v, (int) event.getRawX(), (int) event.getRawY())) {
                        pressed = false;
                        download.setPressed(false);
                    }
                }
                // Always consumes the event so the image keeps receiving the rest of the gesture
                // after DOWN.
                return true;
            }

            // Compares raw screen coordinates with the view's drawing rectangle moved to its
            // on-screen position. For example, a 200x100 view at (50, 300) contains (120, 350) but
            // not (120, 420).
            private boolean isViewInBounds(View view, int x, int y) {
                view.getDrawingRect(outRect);
                view.getLocationOnScreen(location);
                outRect.offset(location[0], location[1]);
                return outRect.contains(x, y);
            }
        });

        // The background and the close button both use this fragment's onClick, which closes the
        // popup.
        root.findViewById(R.id.background).setOnClickListener(this);

        ((ImageView) root.findViewById(R.id.crosspromo_close_button)).setOnClickListener(this);

        AnalyticsHelper.getInstance(getContext()).reportCrossPromoImpression(popupId, status);

        // The background stays hidden until the image loads; if loading fails it remains hidden.
        hideEverything(root);

        return root;
    }

    /**
     * Passes the popup id, status and URL to the adult gate under string keys and adds the gate on
     * top of this popup, which stays on the back stack underneath.
     */
    private void openAdultGate(final String popupId, final String status, final String url) {
        NewAdultGatePopupFragment adultGate = new NewAdultGatePopupFragment();
        Bundle bundle = new Bundle();
        bundle.putString("crossPromoDialogId", popupId);
        bundle.putString("crossPromoEvent", status);
        bundle.putString("crossPromoUrl", url);
        adultGate.setArguments(bundle);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_main_menu_base, adultGate)
                .show(adultGate)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Reports the click to analytics, then starts an ACTION_VIEW intent on the parsed URL.
     */
    public static void enterLinkedUrl(Activity activity, String popupId, String status, String url) {
        AnalyticsHelper.getInstance(activity).reportCrossPromoClick(popupId, status);
        Log.d(TAG, "onClick: " + status);

        if (activity != null) {
            Intent openLink = new Intent(Intent.ACTION_VIEW);
            openLink.setData(Uri.parse(url));
            activity.startActivity(openLink);
        }
    }

    @Override
    public void onClick(View v) {
        closePopup();
    }

    @Override
    public boolean onBackPressed() {
        closePopup();
        // Returns true after closing, marking the back press as handled.
        return true;
    }

    protected void closePopup() {
        // getActivity is null once the fragment is detached, and the pop is skipped in that case.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Scans popups in list order and each popup's events in order, returning the first match, or
     * null when the list is null or nothing qualifies. An event matches when its session equals
     * currentSession or is 0, its label equals installTimes, and the popup's package is not
     * installed.
     */
    public static CrossPromoPopupData getPopupToShow(Context context, List<CrossPromoPopupData> availablePopups, long currentSession, int installTimes, String id) {
        PackageManager pm = context.getPackageManager();
        if (availablePopups != null) {
            for (CrossPromoPopupData popup : availablePopups) {
                List<CrossPromoPopupData.Event> eventList = popup.getEvents();
                for (CrossPromoPopupData.Event event : eventList) {
                    Log.d(TAG, "getPopupToShow: " + event.getSession() + " " + event.getLabel() + "? == " + currentSession + " " + installTimes + " installed " + popup.getPackageName() + " " + InstalledAppsChecker.isPackageInstalled(popup.getPackageName(), pm));
                    if ((event.getSession() == currentSession || event.getSession() == 0) && event.getLabel() == installTimes && !InstalledAppsChecker.isPackageInstalled(popup.getPackageName(), pm)) {
                        // Session 0 acts as a wildcard, and this event's shown-check then uses
                        // session 0.
                        long session = currentSession;
                        // With currentSession 5, an event with session 0 still matches, but it is
                        // checked as session 0 rather than 5.
                        if (event.getSession() == 0) {
                            popup.enableSessionWildcard();
                            session = 0;
                        }
                        // If the popup has already been shown, the loop moves on to the next event
                        // and then to the next popup.
                        if (!CrossPromoPopupData.hasBeenShown(context, popup, session, installTimes, id)) {
                            Log.d(TAG, "getPopupToShow: to show " + popup.getId());
                            return popup;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onLoadFinished(boolean isSuccess) {
        if (isSuccess) {
            // getView can be null if the view was destroyed before the load finished;
            // showEverything checks for that.
            showEverything(getView());
        } else {
            Log.e(TAG, "Error in loading image");
        }
    }

    private void hideEverything(View container) {
        container.findViewById(R.id.background).setVisibility(View.GONE);
    }

    private void showEverything(View container) {
        if (container != null) {
            container.findViewById(R.id.background).setVisibility(View.VISIBLE);
        }
    }

}
