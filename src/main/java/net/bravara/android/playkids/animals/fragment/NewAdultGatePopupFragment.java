/*
 * Shows a parental gate inside the shared popup frame. Three distinct numbers from 1 to 8 are
 * spelled out as localized words, and the user must tap the matching digit buttons in that order.
 * setView builds the ViewHolder and then generates the question. Each tap lands in onClick, which
 * either advances stage from 0 to 3 or resets it and counts a failure; three failures close the
 * popup and send the main activity back to its first slide. At stage 3 the popup closes and runs
 * one action picked from the fragment arguments, and the host activity must implement
 * PurchasesListener.
 */
package net.bravara.android.playkids.animals.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.data.CrossPromoPopupData;
import net.bravara.android.playkids.animals.fragment.forparent.ForParentSliderFragment;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;

/**
 * Fragment that inflate the view for the adult gate of a popup dialog.
 */
public class NewAdultGatePopupFragment extends PopupFragment implements View.OnClickListener {

    /**
     * Argument keys. Once the gate is passed, onClick runs only the first branch that applies, in
     * this order: OPEN_MORE_GAMES, BUY_ANIMAL_WORLD, FOR_PARENTS, then the presence of
     * OPEN_CROSS_PROMO_POPUP_ID. If none applies, the SELECTED_LEVEL string goes to the listener.
     */
    public static final String BUY_ANIMAL_WORLD = "buyAnimalWorld";
    public static final String SELECTED_LEVEL = "levelToShow";
    public static final String OPEN_MORE_GAMES = "moreGames";
    public static final String FOR_PARENTS = "forParents";

    /**
     * Read only inside the FOR_PARENTS branch; when true, the main activity is also asked to show
     * its cross-promo popup with the parental-gate status.
     */
    public static final String CROSS_PROMO = "crossPromo";

    /**
     * The presence of the id key selects the cross-promo branch. The three strings are then passed
     * as they are to CrossPromoPopupFragment.enterLinkedUrl, and a missing status or URL arrives
     * as null.
     */
    public static final String OPEN_CROSS_PROMO_POPUP_ID = "crossPromoDialogId";
    public static final String OPEN_CROSS_PROMO_STATUS = "crossPromoEvent";
    public static final String OPEN_CROSS_PROMO_URL = "crossPromoUrl";

    /**
     * Built in setView; generateQuestion and onClick both use it, so neither can run before
     * setView.
     */
    private ViewHolder views;
    /**
     * The host activity, cast in onAttach; it receives the level name on the default path after
     * the gate is passed.
     */
    private PurchasesListener listener;

    /**
     * Expected digits for the first, second and third tap, each in 1..8 and all different. They
     * are set by generateQuestion and kept across failed attempts, because a wrong tap does not
     * draw a new question.
     */
    public int answer_1;
    public int answer_2;
    public int answer_3;


    /**
     * Ids of the nine digit buttons. A button's index in this list plus one is the digit it stands
     * for, so R.id.option_4 means 4. Answers never exceed 8, so the ninth button is never correct.
     */
    private static final List<Integer> options =
            Arrays.asList(R.id.option_1,
                    R.id.option_2, R.id.option_3, R.id.option_4, R.id.option_5,
                    R.id.option_6, R.id.option_7, R.id.option_8, R.id.option_9);

    public boolean buyAnimalWorld = false;
    /**
     * Number of wrong taps that closes the gate: taps one and two only log an 'Error' event, and
     * the third logs 'Error-Cierra' and closes.
     */
    private static int FAIL_THRESHOLD = 3;
    /**
     * Progress through the sequence: 0 when nothing has matched, 1 and 2 after the first and
     * second correct taps, and 3 when the gate is passed. A wrong tap at any stage returns it to
     * 0.
     */
    public int stage = 0;
    /**
     * Wrong taps since attach. It is reset only in onAttach, not when stage resets, so failures
     * add up across partial attempts.
     */
    private int failCounter;

    /**
     * Implemented by the host activity. onClick calls it with the SELECTED_LEVEL argument (null if
     * absent) when no other argument selects a branch.
     */
    public static interface PurchasesListener {
        void onNewPuchase(String levelName);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */

    @Override
    public void onAttach(Activity activity) {
        // The base class registers this popup as the main activity's back-press listener.
        super.onAttach(activity);
        failCounter = 0;
        // Rethrows with a message naming the activity, so a host without the interface fails at
        // attach rather than when the gate is passed.
        try {
            listener = (PurchasesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PurchasesListener");
        }
    }

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout layout) {
        View v = inflater.inflate(R.layout.new_adult_gate_fragment, layout, false);
        // The holder wires every option to this fragment's onClick. It must exist before
        // generateQuestion, which writes the number words through it.
        views = new ViewHolder(v, this);

        LanguageManager languageManager = LanguageManager.getInstance(getActivity());
        // Prepared before generateQuestion, whose number words come from this manager's 'Numbers'
        // translations.
        languageManager.initializeNumberTranslation();

        generateQuestion();

        layout.addView(v);

        languageManager = LanguageManager.getInstance(getActivity());
        BorderedTextView titleView = (BorderedTextView) v.findViewById(R.id.title);
        titleView.setText(languageManager.getLocalizedResource(R.string.adult_gate_title));
        titleView = (BorderedTextView) v.findViewById(R.id.description);
        titleView.setText(languageManager.getLocalizedResource(R.string.adult_gate_description));
        animalHeader.setImageDrawable(getResources().getDrawable(R.drawable.animal_hipopotamo));
        RelativeLayout.LayoutParams animLayout = (RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
        // setMargins zeroes the left, top and right margins and lowers the bottom margin by the
        // content's top padding; for example, a bottom margin of 10 with a padding of 24 gives
        // -14.
        animLayout.setMargins(0, 0, 0, animLayout.bottomMargin - v.getPaddingTop());
        animalHeader.setLayoutParams(animLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view named 'Parental-Gate' each time the popup starts.
        PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName("Parental-Gate");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private void generateQuestion() {
        // Draws three distinct values in 0..7, redrawing num2 until it differs from num1 and then
        // num3 until it differs from both, and shifts them to 1..8. For example, draws of 4, 4 and
        // 1, with num2 redrawn to 6, give answers 5, 7 and 2.
        Random r = new Random();
        int num1 = r.nextInt(8);
        int num2 = r.nextInt(8);
        int num3 = r.nextInt(8);
        while (num1 == num2) {
            num2 = r.nextInt(8);
        }
        while (num3 == num2 || num3 == num1) {
            num3 = r.nextInt(8);
        }
        num1 += 1;
        num2 += 1;
        num3 += 1;

        answer_1 = num1;
        answer_2 = num2;
        answer_3 = num3;

        // Writes the numbers as words and resets all colors, so the user must map each word to its
        // digit button.
        views.showQuestion(num1, num2, num3);
    }

    /**
     * Logs the 'Error-Cierra' event with value 0 in the 'Parental-Gate' category; it is called on
     * the failure that reaches FAIL_THRESHOLD.
     */
    private void trackErrorClose() {
        // send an event to GA
        PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        EventBuilder eventAllInfo = new HitBuilders.EventBuilder()
                .setCategory("Parental-Gate")
                .setAction("Error-Cierra")
                .setValue(0);
        tracker.send(eventAllInfo.build());
    }

    /**
     * Stores kids_mode_activated = true in the private 'GeneralPreferences' file, with apply
     * writing to disk in the background. It then lets MainActivity react through
     * onConfigurationChanged if an activity is still present.
     */
    private void activateKidsMode() {
        SharedPreferences.Editor ed = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
        ed.putBoolean("kids_mode_activated", true);
        ed.apply();

        MainActivity act = (MainActivity) getActivity();
        if (null != act) {
            act.onConfigurationChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Read from the arguments on every tap. This local, not the public field of the same name,
        // decides the animal-world branch below.
        boolean buyAnimalWorld = getArguments().getBoolean(BUY_ANIMAL_WORLD, false);

        // Only the nine digit buttons take part in the gate. Any other click, such as the close
        // button or the background, goes to the base class, which closes the popup if closing is
        // allowed.
        if(options.contains(v.getId())){
            int number = options.indexOf(v.getId()) + 1;
            // View.findViewById checks the view itself first, so option is the tapped button.
            TextView option = (TextView) v.findViewById(v.getId());
            // A tap advances only when its digit is the one expected at the current stage. With
            // answers 5, 7 and 2, tapping 5 and then 7 moves stage from 0 to 2, while tapping 7
            // first falls to the reset branch.
            if(number == answer_1 && stage == 0){
                stage = 1;
                views.toGreenStageOne();
                // setBackground exists from JELLY_BEAN on; older releases use
                // setBackgroundDrawable for the same green background.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    option.setBackground(option.getResources().getDrawable(R.drawable.option_background_ok_2));
                }else {
                    option.setBackgroundDrawable(option.getResources().getDrawable(R.drawable.option_background_ok_2));
                }
            } else if(number == answer_2 && stage == 1){
                stage = 2;
                views.toGreenStageTwo();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    option.setBackground(option.getResources().getDrawable(R.drawable.option_background_ok_2));
                }else {
                    option.setBackgroundDrawable(option.getResources().getDrawable(R.drawable.option_background_ok_2));
                }
            } else if(number == answer_3 && stage == 2){
                stage = 3;
                views.toGreenStageThree();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    option.setBackground(option.getResources().getDrawable(R.drawable.option_background_ok_2));
                }else {
                    option.setBackgroundDrawable(option.getResources().getDrawable(R.drawable.option_background_ok_2));
                }
            }
            else {
                // Any wrong tap clears the green marks and restarts from the first number of the
                // same question.
                views.toGrayAll();
                stage = 0;
                failCounter++;
                // With a threshold of 3, failures 1 and 2 keep the gate open.
                if (failCounter < FAIL_THRESHOLD) {
                    PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
                    Tracker tracker = app.getTracker();
                    EventBuilder eventAllInfo = new HitBuilders.EventBuilder()
                            .setCategory("Parental-Gate")
                            .setAction("Error")
                            .setValue(0);
                    tracker.send(eventAllInfo.build());
                } else {
                    // On the third failure this logs the closing event, sends the main activity to
                    // its first slide and closes through the base click handler, which pops only
                    // if the popup is dismissable. Stage is 0 here, so the success block below is
                    // skipped.
                    trackErrorClose();

                    Log.i("TAG", "changing slider");
                    ((MainActivity)getActivity()).goToFirstSlide();
                    super.onClick(v);
                }
            }
        }
        else{
            super.onClick(v);
        }
        // Reached right after the third correct tap. The popup is popped first, then one action
        // chosen from the arguments runs, and a success event is logged.
        if(stage == 3) {
            super.onClick(v);
            if (getArguments().getBoolean(OPEN_MORE_GAMES, false)) {
                // Opens the more-games page, read from resources, with ACTION_VIEW.
                String domain = getActivity().getResources().getString(R.string.developer_more_games_page);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(domain));
                getActivity().startActivity(intent);
            } else if (buyAnimalWorld) {
                // Opens the animal world page and pops the back stack a second time, after the pop
                // done by super.onClick. It then logs a 'More-Games' event under
                // 'Popup-Incentivo'.
                String domain = getActivity().getResources().getString(R.string.developer_animal_world_page);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(domain));
                getActivity().startActivity(intent);
                // dismiss current fragment
                getActivity().getSupportFragmentManager().popBackStack();

                // send event
                PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
                Tracker tracker = app.getTracker();
                EventBuilder eventAllInfo = new HitBuilders.EventBuilder()
                        .setCategory("Popup-Incentivo")
                        .setAction("More-Games")
                        .setValue(0);
                tracker.send(eventAllInfo.build());
            } else if (getArguments().getBoolean(FOR_PARENTS, false)) {
                // popBackStack is asynchronous, so the queued pop runs before this queued add. The
                // slider goes into R.id.layout_main_menu_base and onto the back stack, and
                // commitAllowingStateLoss lets the commit go ahead even after the activity has
                // saved its state.
                ForParentSliderFragment dialog = new ForParentSliderFragment();
                getActivity().getSupportFragmentManager().popBackStack();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .add(R.id.layout_main_menu_base, dialog)
                        .show(dialog)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();

                Log.d("cross", "onClick: "+ getArguments().getBoolean(CROSS_PROMO, false));
                // The CROSS_PROMO argument is checked only in the for-parents path.
                if(getArguments().getBoolean(CROSS_PROMO, false))
                    ((MainActivity)getActivity()).showCrossPromoPopupIfShould(CrossPromoPopupData.STATUS_PARENTAL_GATE);

            } else if (getArguments().containsKey(OPEN_CROSS_PROMO_POPUP_ID)) {
                String crossPromoPopupId = getArguments().getString(OPEN_CROSS_PROMO_POPUP_ID);
                String crossPromoEvent = getArguments().getString(OPEN_CROSS_PROMO_STATUS);
                String crossPromoUrl = getArguments().getString(OPEN_CROSS_PROMO_URL);
                CrossPromoPopupFragment.enterLinkedUrl(getActivity(), crossPromoPopupId, crossPromoEvent, crossPromoUrl);
            } else {
                if (null != listener) {
                    listener.onNewPuchase(getArguments().getString(SELECTED_LEVEL));
                }
            }
            // Logged for every successful pass, whichever action ran.
            PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
            Tracker tracker = app.getTracker();
            EventBuilder eventAllInfo = new HitBuilders.EventBuilder()
                    .setCategory("Parental-Gate")
                    .setAction("Acierto")
                    .setValue(0);
            tracker.send(eventAllInfo.build());

        }
    }

    /**
     * view holder.
     */
    private static class ViewHolder {
        /**
         * Holds the three number labels, the two separators between them and the nine digit
         * buttons, all looked up once from the inflated gate layout.
         */
        private TextView tv_number_1, tv_number_2, tv_number_3;
        private TextView sep_1, sep_2;
        private TextView option_1, option_2, option_3, option_4, option_5, option_6, option_7, option_8, option_9;

        public ViewHolder(View view, View.OnClickListener listener) {
            tv_number_1 = (TextView) view.findViewById(R.id.number_1);
            tv_number_2 = (TextView) view.findViewById(R.id.number_2);
            tv_number_3 = (TextView) view.findViewById(R.id.number_3);
            sep_1 = (TextView) view.findViewById(R.id.sep_1);
            sep_2 = (TextView) view.findViewById(R.id.sep_2);

            option_1 = (TextView) view.findViewById(R.id.option_1);
            option_2 = (TextView) view.findViewById(R.id.option_2);
            option_3 = (TextView) view.findViewById(R.id.option_3);
            option_4 = (TextView) view.findViewById(R.id.option_4);
            option_5 = (TextView) view.findViewById(R.id.option_5);
            option_6 = (TextView) view.findViewById(R.id.option_6);
            option_7 = (TextView) view.findViewById(R.id.option_7);
            option_8 = (TextView) view.findViewById(R.id.option_8);
            option_9 = (TextView) view.findViewById(R.id.option_9);

            // Every digit button reports to the same listener, the fragment's onClick, which tells
            // the buttons apart by id.
            option_1.setOnClickListener(listener);
            option_2.setOnClickListener(listener);
            option_3.setOnClickListener(listener);
            option_4.setOnClickListener(listener);
            option_5.setOnClickListener(listener);
            option_6.setOnClickListener(listener);
            option_7.setOnClickListener(listener);
            option_8.setOnClickListener(listener);
            option_9.setOnClickListener(listener);
        }

        /**
         * Each case ends with the 'Numbers' translation from LanguageManager in upper case, which
         * replaces the string resource read just before it. Any number outside 1..8 falls to the
         * default case and yields the word for 9.
         */
        public String getTextByNumber(int number, View view) {
            String value;
            switch (number) {
                case 1:
                    value = view.getContext().getString(R.string.adult_gate_number_one);
                    value = LanguageManager.getInstance(view.getContext()).getNumberTranslationLocalizedString("Numbers", "1").toUpperCase();
                    break;
                case 2:
                    value = view.getContext().getString(R.string.adult_gate_number_two);
                    value = LanguageManager.getInstance(view.getContext()).getNumberTranslationLocalizedString("Numbers", "2").toUpperCase();
                    break;
                case 3:
                    value = view.getContext().getString(R.string.adult_gate_number_three);
                    value = LanguageManager.getInstance(view.getContext()).getNumberTranslationLocalizedString("Numbers", "3").toUpperCase();
                    break;
                case 4:
                    value = view.getContext().getString(R.string.adult_gate_number_four);
                    value = LanguageManager.getInstance(view.getContext()).getNumberTranslationLocalizedString("Numbers", "4").toUpperCase();
                    break;
                case 5:
                    value = view.getContext().getString(R.string.adult_gate_number_five);
                    value = LanguageManager.getInstance(view.getContext()).getNumberTranslationLocalizedString("Numbers", "5").toUpperCase();
                    break;
                case 6:
                    value = view.getContext().getString(R.string.adult_gate_number_six);
                    value = LanguageManager.getInstance(view.getContext()).getNumberTranslationLocalizedString("Numbers", "6").toUpperCase();
                    break;
                case 7:
                    value = view.getContext().getString(R.string.adult_gate_number_seven);
                    value = LanguageManager.getInstance(view.getContext()).getNumberTranslationLocalizedString("Numbers", "7").toUpperCase();
                    break;
                case 8:
                    value = view.getContext().getString(R.string.adult_gate_number_eight);
                    value = LanguageManager.getInstance(view.getContext()).getNumberTranslationLocalizedString("Numbers", "8").toUpperCase();
                    break;
                default:
                    value = view.getContext().getString(R.string.adult_gate_number_nine);
                    value = LanguageManager.getInstance(view.getContext()).getNumberTranslationLocalizedString("Numbers", "9").toUpperCase();
                    break;
            }

            return value;
        }

        public void showQuestion(int number_1, int number_2, int number_3) {
            // Graying first clears any marks from an earlier attempt before the new words appear.
            toGrayAll();
            tv_number_1.setText(getTextByNumber(number_1, tv_number_1));
            tv_number_2.setText(getTextByNumber(number_2, tv_number_2));
            tv_number_3.setText(getTextByNumber(number_3, tv_number_3));
        }

        /**
         * Marks the first number and its separator green after the first correct tap. Stage two
         * does the same for the second pair, and stage three colors only the last number, which
         * has no separator.
         */
        public void toGreenStageOne(){
            tv_number_1.setTextColor(tv_number_1.getResources().getColor(R.color.parental_color_green));
            sep_1.setTextColor(sep_1.getResources().getColor(R.color.parental_color_green));
        }

        public void toGreenStageTwo(){
            tv_number_2.setTextColor(tv_number_2.getResources().getColor(R.color.parental_color_green));
            sep_2.setTextColor(sep_2.getResources().getColor(R.color.parental_color_green));
        }

        public void toGreenStageThree() {
            tv_number_3.setTextColor(tv_number_3.getResources().getColor(R.color.parental_color_green));
        }

        public void toGrayAll(){
            tv_number_1.setTextColor(tv_number_1.getResources().getColor(R.color.parental_color_gray));
            tv_number_2.setTextColor(tv_number_2.getResources().getColor(R.color.parental_color_gray));
            tv_number_3.setTextColor(tv_number_3.getResources().getColor(R.color.parental_color_gray));
            sep_1.setTextColor(sep_1.getResources().getColor(R.color.parental_color_gray));
            sep_2.setTextColor(sep_2.getResources().getColor(R.color.parental_color_gray));

            // Option backgrounds go back to the neutral drawable only from JELLY_BEAN on; on older
            // releases only the text colors return to gray.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                option_1.setBackground(option_1.getResources().getDrawable(R.drawable.option_background_2));
                option_2.setBackground(option_2.getResources().getDrawable(R.drawable.option_background_2));
                option_3.setBackground(option_3.getResources().getDrawable(R.drawable.option_background_2));
                option_4.setBackground(option_4.getResources().getDrawable(R.drawable.option_background_2));
                option_5.setBackground(option_5.getResources().getDrawable(R.drawable.option_background_2));
                option_6.setBackground(option_6.getResources().getDrawable(R.drawable.option_background_2));
                option_7.setBackground(option_7.getResources().getDrawable(R.drawable.option_background_2));
                option_8.setBackground(option_8.getResources().getDrawable(R.drawable.option_background_2));
                option_9.setBackground(option_9.getResources().getDrawable(R.drawable.option_background_2));
            }
        }
    }
}
