/*
 * Builds an upsell popup from a server-supplied JSON list of popups, picking the entry whose uid
 * matches the popup id passed in the fragment arguments. onAttach reads that id and a saved flag
 * saying whether a notification opened the app. setView then fills the layout in one of two modes:
 * an in-app purchase offer or a free download of another app. In both modes it sets local
 * placeholder art first and starts background downloads that later replace the top and bottom
 * images through setBitmapImage. Clicking the buy button or the other-app container swaps this
 * popup for an adult gate fragment, and onDetach cancels any downloads still running.
 */
package net.bravara.android.playkids.animals.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.net.URL;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.services.notifs.NotificationService;
import net.bravara.android.playkids.animals.util.BitmapUtil;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyIncentivePopup extends PopupFragment {

    /**
     * Log tag for the verbose messages written when a background image download fails.
     */
    private static final String TAG = "IncentivePopup";
    /**
     * Argument key under which the caller must put the popup uid; onAttach reads it
     * unconditionally, so the arguments bundle must exist.
     */
    public static final String POPUP_ID = "IncentivePopupId";
    /**
     * Uid of the popup to show; it is matched against each entry's "uid" in setView and used to
     * name the analytics screen in onStart.
     */
    private String activePopup;

    /**
     * Image views for the top and bottom art; they are written first with placeholders in setView
     * and then by the download tasks through setBitmapImage.
     */
    ImageView top, bot;
    /**
     * Handles to the running downloads, kept so onDetach can cancel them; calling a load method
     * again overwrites the handle, so only the latest task of each kind is cancellable.
     */
    AsyncTask topImageLoader, botImageLoader;
    /**
     * True when the saved notification preferences say a notification opened the app; it selects
     * the order of the level list sent to purchases and the adult gate.
     */
    boolean openedByNotif;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here rather than in setView so the uid is available before the view is built and
        // before onStart reports the screen.
        activePopup = getArguments().getString(POPUP_ID);
        // A missing preference reads as false, which gives the ordering used when the app was
        // opened normally.
        openedByNotif = getActivity().getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
                .getBoolean("opened_by_notification", false);

    }

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout container)
    {
        View toAdd = inflater.inflate(R.layout.buy_incentive_popup, container, false);
        container.addView(toAdd);

        // The cached JSON is used first, and the local copy only when nothing is cached.
        String json = NotificationService.getInstance().getJson();
        if (json == null) json = NotificationService.getInstance().getJSONLocal();

        JSONArray popups;
        // These defaults apply when no entry matches the uid: the first popup in the list is shown
        // in own-app mode (otherApp 0).
        int index = 0;
        int otherApp = 0;

        try {
            // If parsing fails here, index and otherApp keep their defaults and the switch below
            // parses the same JSON again, so both cases catch their own JSONException.
            popups = new JSONObject(json).getJSONArray("popupsToShow");

            // The last popup matching the active uid wins
            for (int i = 0; i < popups.length(); i++)
            {
                JSONObject popup = popups.getJSONObject(i);
                if (popup.getString("uid").equals(activePopup)) {
                    index = i;
                    // A matching entry's flag is 0 for an in-app purchase offer and 1 for another
                    // app; any other value matches neither case, and the switch then leaves the
                    // layout untouched.
                    otherApp = popup.getInt("isOtherAppIncentive");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        top = (ImageView) toAdd.findViewById(R.id.background_buy_incentive_top);
        RelativeLayout mid = (RelativeLayout) toAdd.findViewById(R.id.background_buy_incentive_mid);
        bot = (ImageView) toAdd.findViewById(R.id.background_buy_incentive_bot);
        ImageView tiger = (ImageView) toAdd.findViewById(R.id.buy_incentive_tiger);
        BorderedTextView title = (BorderedTextView) toAdd.findViewById(R.id.title);
        BorderedTextView buy = (BorderedTextView) toAdd.findViewById(R.id.buy);
        BorderedTextView price = (BorderedTextView) toAdd.findViewById(R.id.price);
        BorderedTextView buy_fw = (BorderedTextView) toAdd.findViewById(R.id.buy_fw);
        final View dialogContainer = toAdd.findViewById(R.id.incentive_popup_relative);
        BorderedTextView price_fw = (BorderedTextView) toAdd.findViewById(R.id.price_fw);
        BorderedTextView price_le = (BorderedTextView) toAdd.findViewById(R.id.price_le);
        BorderedTextView price_aw = (BorderedTextView) toAdd.findViewById(R.id.price_aw);
        BorderedTextView upgrade_now = (BorderedTextView) toAdd.findViewById(R.id.upgrade_now);
        BorderedTextView upgrade_info = (BorderedTextView) toAdd.findViewById(R.id.upgrade_info);
        BorderedTextView globe_txt = (BorderedTextView) toAdd.findViewById(R.id.globe_text);
        ImageView back = (ImageView) toAdd.findViewById(R.id.background_behind_all);

        // Each localized JSON field is an object keyed by language code and looked up with the
        // current language, so a popup missing that language throws JSONException.
        final LanguageManager languageManager = LanguageManager.getInstance(getActivity());

        // On a JSON error the own-app popup falls through to the other-app layout
        switch (otherApp){
            case 0:
                try{
                    // The entry is looked up again by the index found above, because the earlier
                    // loop keeps only the index and flag.
                    JSONObject popup = new JSONObject(json).getJSONArray("popupsToShow").getJSONObject(index);
                    final String topImageUrl = popup.getString("topImageUrl");
                    final String botImageUrl = popup.getString("bottomImageUrl");
                    String keyColor = popup.getString("backgroundColor");
                    JSONObject jsonTitleMessage = popup.getJSONObject("message");
                    JSONObject jsonTitle = jsonTitleMessage.getJSONObject("title");
                    JSONObject jsonHey = jsonTitleMessage.getJSONObject("heyLabel");
                    JSONObject jsonTop = jsonTitleMessage.getJSONObject("topLabel");
                    JSONObject jsonDescription1 = jsonTitleMessage.getJSONObject("description1");
                    JSONObject jsonDescription2 = jsonTitleMessage.getJSONObject("description2");
                    JSONObject jsonDescription3 = jsonTitleMessage.getJSONObject("description3");
                    JSONObject jsonDescription4 = jsonTitleMessage.getJSONObject("description4");
                    JSONObject jsonBuy = jsonTitleMessage.getJSONObject("buyLabel");
                    title.setText(jsonTitle.getString(languageManager.getCurrentLanguage()).toUpperCase());

                    // The hey and top labels are joined with no separator, so any spacing must
                    // come from the JSON strings themselves.
                    globe_txt.setText(jsonHey.getString(languageManager.getCurrentLanguage()).toUpperCase() + jsonTop.getString(languageManager.getCurrentLanguage()).toUpperCase());
                    upgrade_now.setText(jsonDescription1.getString(languageManager.getCurrentLanguage()).toUpperCase());
                    // The second to fourth descriptions are stacked on three lines in a single
                    // text view.
                    upgrade_info.setText(jsonDescription2.getString(languageManager.getCurrentLanguage()).toUpperCase()
                            + "\n" + jsonDescription3.getString(languageManager.getCurrentLanguage()).toUpperCase()
                            + "\n" + jsonDescription4.getString(languageManager.getCurrentLanguage()).toUpperCase());
                    buy.setText(jsonBuy.getString(languageManager.getCurrentLanguage()).toUpperCase());
                    // The runnable sets the bundled placeholder art first and then starts both
                    // downloads, so the placeholders stay visible if a download fails or returns
                    // no bitmap.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap topBitmap = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_background_top, R.dimen.incentive_height_top);
                            Bitmap botBitmap = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_background_bot, R.dimen.incentive_height_bot);
                            top.setImageBitmap(topBitmap);
                            bot.setImageBitmap(botBitmap);
                            // getDimension converts the dimen resource to pixels, and that value
                            // becomes the maximum height passed to the bitmap decoder.
                            loadImageTop(topImageUrl, getResources().getDimension(R.dimen.incentive_height_top));
                            loadImageBottom(botImageUrl, getResources().getDimension(R.dimen.incentive_height_bot));
                        }
                    });
                    // The JSON color is stored without the hash, for example "FF8800", which
                    // becomes "#FF8800" before parsing.
                    int color = Color.parseColor("#"+keyColor);
                    back.setBackgroundColor(color);
                    mid.setBackgroundColor(color);
                    // The three free-download labels belong only to the other-app layout.
                    buy_fw.setVisibility(View.GONE);
                    price_fw.setVisibility(View.GONE);
                    price_le.setVisibility(View.GONE);
                    String itemsLevelsToShow;
                    // Both strings list the same four levels separated by pipes, in different
                    // orders; the same pair is repeated in the buy click handler and must be
                    // changed together with it.
                    if (openedByNotif) {
                        itemsLevelsToShow = "level_dinos|level_birds|level_forest|level_ice";
                    } else {
                        itemsLevelsToShow = "level_ice|level_dinos|level_birds|level_forest";
                    }
                    price.setText(PurchasesManager.getInstance(getActivity()).getPriceForItem(itemsLevelsToShow));
                    // Leaving the switch here skips the other-app setup; without this break a
                    // successful own-app setup would run case 1 as well.
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            case 1:
                try{
                    // Other-app entries use a different message schema (title, free, download,
                    // description) instead of the own-app labels.
                    JSONObject popup = new JSONObject(json).getJSONArray("popupsToShow").getJSONObject(index);
                    final String topImageUrl = popup.getString("topImageUrl");
                    final String botImageUrl = popup.getString("bottomImageUrl");
                    String backColor = popup.getString("backgroundColor");
                    JSONObject jsonTitleMessage = popup.getJSONObject("message");
                    JSONObject jsonTitle = jsonTitleMessage.getJSONObject("title");
                    JSONObject jsonFree = jsonTitleMessage.getJSONObject("free");
                    JSONObject jsonDownload = jsonTitleMessage.getJSONObject("download");
                    JSONObject jsonDescription = jsonTitleMessage.getJSONObject("description");
                    title.setText(jsonTitle.getString(languageManager.getCurrentLanguage()).toUpperCase());
                    upgrade_info.setText(jsonDescription.getString(languageManager.getCurrentLanguage()).toUpperCase());
                    buy_fw.setText(jsonDownload.getString(languageManager.getCurrentLanguage()).toUpperCase());
                    // The same localized "free" text goes into all three price labels; only one of
                    // them stays visible after the uid checks below.
                    price_fw.setText(jsonFree.getString(languageManager.getCurrentLanguage()).toUpperCase());
                    price_le.setText(jsonFree.getString(languageManager.getCurrentLanguage()).toUpperCase());
                    price_aw.setText(jsonFree.getString(languageManager.getCurrentLanguage()).toUpperCase());

                    final RelativeLayout.LayoutParams midParams = (RelativeLayout.LayoutParams) mid.getLayoutParams();
                    final RelativeLayout.LayoutParams buyParams = (RelativeLayout.LayoutParams) buy_fw.getLayoutParams();

                    // Learn-english must match the uid exactly, while animal-world matches any uid
                    // containing that text, so variants of the animal-world uid share one layout.
                    final boolean isLearnEnglish = popup.getString("uid").equals("learn-english");
                    final boolean isAnimalWorld = popup.getString("uid").contains("animal-world");



                    // Learn-english and animal-world each keep their own price label; every other
                    // uid keeps the default price_fw label.
                    if (isLearnEnglish) {
                        price_fw.setVisibility(View.GONE);
                        price_aw.setVisibility(View.GONE);
                        mid.setLayoutParams(midParams);
                    }
                    else if(isAnimalWorld) {
                        price_fw.setVisibility(View.GONE);
                        price_le.setVisibility(View.GONE);
                        mid.setLayoutParams(midParams);
                        // Only animal-world changes the download button's bottom margin; the
                        // change takes effect when buyParams is applied to buy_fw below.
                        buyParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.incentive_download_margin_aw);
                    }
                    else {
                        price_le.setVisibility(View.GONE);
                        price_aw.setVisibility(View.GONE);
                        mid.setLayoutParams(midParams);
                    }

                    buy_fw.setLayoutParams(buyParams);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap topBitmap;
                            Bitmap botBitmap;
                            // The default heights are the other-app ones; the animal-world branch
                            // changes them inside its call arguments so the later download limits
                            // match its art.
                            int height_top = R.dimen.incentive_height_top_fw;
                            int height_bot = R.dimen.incentive_height_bot_fw;

                            if (isLearnEnglish) {
                                topBitmap = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_le_top, height_top);
                                botBitmap = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_le_bot, height_bot);
                            } else if (isAnimalWorld) {
                                // The assignment inside the argument both passes the animal-world
                                // height and stores it in height_top, so loadImageTop below uses
                                // the same height as the placeholder.
                                topBitmap = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_aw_new_top, height_top = R.dimen.incentive_height_top_aw);
                                botBitmap = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_aw_new_bot, height_bot = R.dimen.incentive_height_bot_aw);


                                // Resize the dialog container
                                int awLayoutWidth = (int) getResources().getDimension(R.dimen.aw_layout_width);
                                int awLayoutHeight = (int) getResources().getDimension(R.dimen.aw_layout_height);
                                // The container is given fixed animal-world dimensions, replacing
                                // its layout params with new FrameLayout params.
                                FrameLayout.LayoutParams dialogContainerParams = new FrameLayout.LayoutParams(awLayoutWidth, awLayoutHeight);
                                dialogContainer.setLayoutParams(dialogContainerParams);

                                // Resize the mid layout
                                RelativeLayout.LayoutParams midLayoutParams = (RelativeLayout.LayoutParams) mid.getLayoutParams();
                                // The middle band's height is changed on the UI thread after the
                                // text setup, so it is applied to the params already set on mid.
                                midLayoutParams.height = (int) getResources().getDimension(R.dimen.aw_mid_layout_height);
                                mid.setLayoutParams(midLayoutParams);
                            } else {
                                topBitmap = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_fw_top, height_top);
                                botBitmap = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_fw_bot, height_bot);
                            }
                            top.setImageBitmap(topBitmap);
                            bot.setImageBitmap(botBitmap);
                            loadImageTop(topImageUrl, getResources().getDimension(height_top));
                            loadImageBottom(botImageUrl, getResources().getDimension(height_bot));
                        }
                    });
                    int color = Color.parseColor("#"+backColor);
                    back.setBackgroundColor(color);
                    mid.setBackgroundColor(color);

                    //Add Click listener to pass arguments
                    dialogContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NewAdultGatePopupFragment adult = new NewAdultGatePopupFragment();

                            Bundle arguments = new Bundle();
                            arguments.putBoolean("buyAnimalWorld", true);
                            adult.setArguments(arguments);

                            // The popup's back-stack entry is popped before the gate is added and
                            // pushed, so Back from the gate does not return to this popup;
                            // commitAllowingStateLoss lets the transaction run even after the
                            // activity state has been saved.
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.layout_main_menu_base, adult)
                                    .show(adult)
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }
                    });

                    // Purchase elements are hidden in other-app mode; because buy is gone, its
                    // click listener set below cannot be reached in this mode.
                    tiger.setVisibility(View.GONE);
                    buy.setVisibility(View.GONE);
                    price.setVisibility(View.GONE);
                    upgrade_now.setVisibility(View.GONE);
                    globe_txt.setVisibility(View.GONE);
                    upgrade_info.setSize(getResources().getDimensionPixelSize(R.dimen.incentive_info));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        // animalHeader belongs to the parent popup and is hidden in both modes.
        animalHeader.setVisibility(View.GONE);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early once the user has already purchased, so no event is sent and no
                // gate is opened.
                if (PurchasesManager.getInstance(getActivity()).userHasPurchased()) return;

                Tracker t = ((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker();
                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Popup-Incentivo")
                        .setAction("Comprar")
                        .setValue(0)
                        .build());

                NewAdultGatePopupFragment adult = new NewAdultGatePopupFragment();

                Bundle arguments = new Bundle();
                // The level list passed to the gate matches the one used for the displayed price,
                // chosen by the same notification flag.
                arguments.putString("levelToShow", openedByNotif ? "level_dinos|level_birds|level_forest|level_ice"
                        : "level_ice|level_dinos|level_birds|level_forest");
                adult.setArguments(arguments);

                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.layout_main_menu_base, adult)
                        .show(adult)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracker t = ((PlayKidsAnimalsApp)getActivity().getApplication()).getTracker();
        // The "more-levels" uid is reported under a fixed purchase screen name; other uids are
        // appended, so "learn-english" becomes "Popup-Incentivo-learn-english". activePopup must
        // be non-null here.
        if (activePopup.equals("more-levels")) t.setScreenName("Popup-Incentivo-Compra");
        else t.setScreenName("Popup-Incentivo-" + activePopup);

        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) interrupts a running download so it does not deliver an image after the
        // fragment has left its activity.
        if (topImageLoader != null) topImageLoader.cancel(true);
        if (botImageLoader != null) botImageLoader.cancel(true);
    }

    /**
     * Called from the download threads; the parameter named top shadows the field, so the views
     * are reached through the outer instance, and the update is posted to the UI thread because
     * views may only change there.
     */
    public void setBitmapImage(final Bitmap bitmap,  final boolean top){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(top){
                    BuyIncentivePopup.this.top.setImageBitmap(bitmap);
                }
                else {
                    BuyIncentivePopup.this.bot.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Drawable counterpart of setBitmapImage with the same threading and top or bottom choice.
     */
    public void setDrawableImage(final Drawable drawable,  final boolean top){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(top){
                    BuyIncentivePopup.this.top.setImageDrawable(drawable);
                }
                else {
                    BuyIncentivePopup.this.bot.setImageDrawable(drawable);
                }
            }
        });
    }

    /**
     * Starts a background download of the top image; the url is relative and is appended to the
     * base download URL from PurchasesManager.
     */
    public void loadImageTop(final String url, final float maxHeight){
        topImageLoader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    PurchasesManager pm = PurchasesManager.getInstance(getActivity());
                    // FULL_URL is built from the string parameter before the local URL variable
                    // named url hides it on the next line.
                    String FULL_URL = pm.getBaseDownloadURL() + url;
                    URL url = new URL(FULL_URL);
                    // url.getContent returns the response body as an InputStream for a plain image
                    // response, which is then wrapped for the bitmap helper.
                    InputStream content = (InputStream) url.getContent();
                    BitmapUtil.BitmapStream is = new BitmapUtil.BitmapStream(content);

                    // A null bitmap is ignored, leaving the placeholder in place.
                    Bitmap bitmap = BitmapUtil.createFromStream(is, maxHeight);
                    if(bitmap != null) setBitmapImage(bitmap, true);
                } catch (Exception e) { Log.v(TAG, e.toString() ); }

                return null;
            }
        }.execute();
    }

    /**
     * Same as loadImageTop but stores its task in botImageLoader and delivers the bitmap to the
     * bottom view.
     */
    public void loadImageBottom(final String url, final float maxHeight){
        botImageLoader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    PurchasesManager pm = PurchasesManager.getInstance(getActivity());
                    String FULL_URL = pm.getBaseDownloadURL() + url;
                    URL url = new URL(FULL_URL);
                    InputStream content = (InputStream) url.getContent();
                    BitmapUtil.BitmapStream is = new BitmapUtil.BitmapStream(content);
                    Bitmap bitmap = BitmapUtil.createFromStream(is, maxHeight);
                    // The false flag sends the bitmap to the bottom image view.
                    if(bitmap != null) setBitmapImage(bitmap, false);
                } catch (Exception e) { Log.v(TAG, e.toString() ); }
                return null;
            }
        }.execute();
    }
}
