/*
 * Builds the first page of the parents' pager: localized labels, a language spinner, a music
 * toggle, a log-out button and an arrow leading to the about-us page. Picking a different language
 * closes this popup, opens a new ForParentSliderFragment, saves and applies the language, and asks
 * MainActivity to refresh. The music toggle flips BackgroundSoundPlayer's mute and stores the
 * result under "Mute" in "GeneralPreferences". Log-out uses an AuthenticationService obtained
 * lazily from Koin. setPager must be called before onStart and before the about-us arrow is
 * tapped.
 */
package net.bravara.android.playkids.animals.fragment.forparent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralneria.feature.authentication.firebase.presentation.AuthenticationActivity;
import com.ralneria.feature.authentication.firebase.service.AuthenticationService;

import kotlin.Lazy;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.PopupFragment;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.CommonUtilities;
import net.bravara.android.playkids.animals.util.LanguageAdapter;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.CloudyTextView;
import net.bravara.android.playkids.animals.view.CustomHeightSpinner;
import net.bravara.android.playkids.animals.view.CustomViewPager;
import net.bravara.android.playkids.animals.view.TouchHighlightImageButton;

import org.koin.java.KoinJavaComponent;

public class NewForParentsFragment0 extends PopupFragment {

    /**
     * Koin's inject returns a Lazy, so the service is resolved only on the first getValue, which
     * happens in the log-out handler.
     */
    private Lazy<AuthenticationService> authenticationService = KoinJavaComponent.inject(AuthenticationService.class);

    private CustomViewPager pager;
    private SimpleViewPagerIndicator indicator;
    private boolean kidsMode;
    private TouchHighlightImageButton kidsModeButton;
    private CloudyTextView textKidsModeOn;
    private CloudyTextView textKidsModeOff;
    /**
     * Holds the code of the language shown in the spinner. It is set during setup and on every
     * selection, then compared with LanguageManager's current language.
     */
    private String selectedLanguage;

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout container) {
        View view = inflater.inflate(R.layout.new_for_parents_fragment_0, container, false);
        container.addView(view);

        animalHeader.setVisibility(View.GONE);

        indicator = view.findViewById(R.id.pager_indicator);

        LanguageManager languageManager = LanguageManager.getInstance(getActivity());

        // Texto con borde usando BorderedTextView
        BorderedTextView forParentsTitle = (BorderedTextView) view.findViewById(R.id.for_parents_title);
        forParentsTitle.setText(languageManager.getLocalizedResource(R.string.menu_for_parents).toString().toUpperCase());

        // Opción seleccionar idioma
        CloudyTextView optionsLanguageText = (CloudyTextView) view.findViewById(R.id.optionsLanguageText);
        optionsLanguageText.setText(languageManager.getLocalizedResource(R.string.language_title).toString().toUpperCase());
        CloudyTextView optionsLanguageTextSec = (CloudyTextView) view.findViewById(R.id.optionsLanguageTextSec);
        optionsLanguageTextSec.setText(languageManager.getLocalizedResource(R.string.language_description).toString().toUpperCase());

//        Opción activar/desactivar música
        CloudyTextView imageViewOptionsMenuMusicText = (CloudyTextView) view.findViewById(R.id.imageViewOptionsMenuMusicText);
        final TouchHighlightImageButton imageButtonOptionsMenuMusicButton = (TouchHighlightImageButton) view.findViewById(R.id.imageButtonOptionsMenuMusicButton);
        // The label names the action a tap would take: when muted, the off icon shows with the
        // music_on text; when playing, the on icon shows with music_off.
        if (BackgroundSoundPlayer.getInstance(getActivity()).isMuted()) {
            imageButtonOptionsMenuMusicButton.setImageResource(R.drawable.optionsmenu_music_button_off);
            imageViewOptionsMenuMusicText.setText(languageManager.getLocalizedResource(R.string.music_on).toString().toUpperCase());
        } else {
            imageButtonOptionsMenuMusicButton.setImageResource(R.drawable.optionsmenu_music_button_on);
            imageViewOptionsMenuMusicText.setText(languageManager.getLocalizedResource(R.string.music_off).toString().toUpperCase());
        }

        // Opción cerrar sesión
        CloudyTextView logOutText = (CloudyTextView) view.findViewById(R.id.text_log_out);
        logOutText.setText(languageManager.getLocalizedResource(R.string.button_log_out).toString().toUpperCase());
        TouchHighlightImageButton logOutButton = (TouchHighlightImageButton) view.findViewById(R.id.button_log_out);

        // Opción acerca de nosotros
        CloudyTextView aboutUsTitle = (CloudyTextView) view.findViewById(R.id.text_about_us);
        aboutUsTitle.setText(languageManager.getLocalizedResource(R.string.about_us_title).toString().toUpperCase());

        CloudyTextView aboutUsDescription = (CloudyTextView) view.findViewById(R.id.text_about_us_sec);
        aboutUsDescription.setText(languageManager.getLocalizedResource(R.string.about_us_description).toString().toUpperCase());

        TouchHighlightImageButton aboutUsArrow = (TouchHighlightImageButton) view.findViewById(R.id.button_about_us);


        // Facebook
        CloudyTextView parentsFacebook = (CloudyTextView) view.findViewById(R.id.parents_facebook);
        parentsFacebook.setText(languageManager.getLocalizedResource(R.string.like_us_on_facebook).toString().toUpperCase());
        parentsFacebook.setOnClickListener(new ForParentSliderFragment.FacebookFanpage(getActivity()));

        // Más juegos
        CloudyTextView parentsMoreGames = (CloudyTextView) view.findViewById(R.id.parents_more_games);
        parentsMoreGames.setText(languageManager.getLocalizedResource(R.string.more_games).toString().toUpperCase());
        parentsMoreGames.setOnClickListener(new ForParentSliderFragment.MoreGamesPage(getActivity()));

        // idioma
        CustomHeightSpinner langsSp = (CustomHeightSpinner) view.findViewById(R.id.language_list);

        // The dropdown is capped at 296 dp, converted to pixels for the current screen density.
        langsSp.setDropdownHeight((int) CommonUtilities.dpToPixels(getContext(), 296));

        LanguageAdapter adapter = new LanguageAdapter(getActivity());
        langsSp.setAdapter(adapter);

        // setPopupBackgroundDrawable exists only from API 16, so older devices keep the default
        // popup background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            langsSp.setPopupBackgroundDrawable(getResources().getDrawable(R.drawable.language_dropdown_background));
        }

        String selectedLanguageSuffix = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
        int i = 0;
        int selectedLanguagePosition = -1;
        int englishPosition = -1;
        // The scan stops at the first item matching the current language. englishPosition
        // therefore records en_US only if it appears at or before that match; it is used only when
        // nothing matched, in which case the whole list was scanned.
        while ((selectedLanguagePosition == -1) && (i < langsSp.getCount())) {
            LanguageManager.Language language = (LanguageManager.Language) langsSp.getItemAtPosition(i);
            if (language.code.equals(selectedLanguageSuffix)) {
                selectedLanguagePosition = i;
                selectedLanguage = language.code;
            }

            if (language.code.equals("en_US")) {
                englishPosition = i;
            }

            i++;
        }

        // Example: list [de_DE, en_US, es_ES] with current language fr_FR finds no match, so the
        // spinner selects index 1 and selectedLanguage becomes "en_US".
        if (selectedLanguagePosition == -1) {
            langsSp.setSelection(englishPosition);
            selectedLanguage = "en_US";
        } else {
            langsSp.setSelection(selectedLanguagePosition);
        }

        // The listener is attached after the preset selection. If the spinner reports that item,
        // it matches the current language and nothing happens, except in the English fallback
        // case.
        langsSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Out-of-range positions are ignored before the item is cast to
                // LanguageManager.Language.
                if (position < 0 || position >= parent.getCount())
                    return;

                LanguageManager.Language language = (LanguageManager.Language) parent.getItemAtPosition(position);
                selectedLanguage = language.code;

                MainActivity ma = (MainActivity) getActivity();
                LanguageManager lm = LanguageManager.getInstance(ma);
                String currentLanguage = lm.getCurrentLanguage();

                // The rebuild runs only when the chosen code differs from the active language, so
                // reselecting the same language does nothing.
                if (!currentLanguage.equals(selectedLanguage)) {
                    // This popup is closed and a fresh slider is added to layout_main_menu_base on
                    // the back stack. commitAllowingStateLoss lets this run even after the
                    // activity state was saved, at the cost of losing the transaction if that
                    // state is restored.
                    closePopup();
                    final ForParentSliderFragment popup = new ForParentSliderFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.layout_main_menu_base, popup)
                            .show(popup)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();

                    // saveLanguage's result only decides whether the downloading indicator is
                    // shown. setLanguage below applies the language in either case.
                    if (lm.saveLanguage(selectedLanguage)) {
                        if (ma != null) {
                            ma.showDownloadingLanguage();
                        }
                    }
                    // The transaction commits asynchronously, so the new popup builds its views
                    // after this call and picks up the new language.
                    lm.setLanguage(selectedLanguage);
                    if (ma != null) {
                        ma.onConfigurationChanged();
                    }

                    // The event label carries the newly chosen language code.
                    PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
                    Tracker t = app.getTracker();
                    t.send(new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Cambiar-Idioma").setLabel(selectedLanguage).setValue(0)
                            .build());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        imageButtonOptionsMenuMusicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BackgroundSoundPlayer background = BackgroundSoundPlayer.getInstance(getActivity());

                // The mute state is flipped first. If that unmutes and nothing is playing, the
                // menu ambient sound starts.
                background.mute(!background.isMuted());

                if (!background.isMuted() && !background.isPlaying()) {
                    background.playBackgroundSound(R.raw.sonido_ambiente_menu);
                }

                LanguageManager languageManager = LanguageManager.getInstance(getActivity());

                PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
                Tracker t = app.getTracker();

                // Icon and label follow the same rule as in setup, and the analytics label records
                // the new state as "on" or "off".
                if (background.isMuted()) {
                    t.send(new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Turn-Music").setLabel("off").setValue(0).build());
                    imageButtonOptionsMenuMusicButton.setImageResource(R.drawable.optionsmenu_music_button_off);
                    imageViewOptionsMenuMusicText.setText(languageManager.getLocalizedResource(R.string.music_on).toString().toUpperCase());
                } else {
                    t.send(new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Turn-Music").setLabel("on").setValue(0).build());
                    imageButtonOptionsMenuMusicButton.setImageResource(R.drawable.optionsmenu_music_button_on);
                    imageViewOptionsMenuMusicText.setText(languageManager.getLocalizedResource(R.string.music_off).toString().toUpperCase());
                }

                // commit() writes the "Mute" flag synchronously, unlike apply() in changeKidsMode.
                SharedPreferences prefs = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("Mute", background.isMuted());
                editor.commit();
            }

        });

        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the first getValue, so the injected service is resolved here.
                AuthenticationService authService = authenticationService.getValue();
                boolean logoutSuccess = authService.logout();
                Intent i;

                // On success the login screen starts and the current activity finishes, so back
                // does not return to it. On failure a generic error toast shows and the user stays
                // here.
                if (logoutSuccess) {
                    i = new Intent(requireContext(), AuthenticationActivity.class);
                    startActivity(i);
                    requireActivity().finish();
                } else {
                    Toast.makeText(requireContext(), getString(R.string.error_default), Toast.LENGTH_LONG).show();
                }
            }
        });

        aboutUsArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
                Tracker t = app.getTracker();
                t.send(new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("About-Us").setValue(0).build());

                // Jumps the shared pager to page index 2; the pager must already have been set
                // through setPager.
                pager.setCurrentItem(2);
            }
        });

        Resources r = getActivity().getResources();

        String currentLanguage = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
        int dimenId = -1;

        // hi_IN moves three labels up by 15 px with negative top padding. ru_RU, id_ID and ml_MY
        // fall through to one smaller size for the language description.
        switch (currentLanguage) {
            case "hi_IN":
                imageViewOptionsMenuMusicText.setPadding(0, -15, 0, 0);
                aboutUsTitle.setPadding(0, -15, 0, 0);
                logOutText.setPadding(0, -15, 0, 0);
                break;
            case "ru_RU":
            case "id_ID":
            case "ml_MY":
                dimenId = R.dimen.kids_mode_desc_smaller;
                break;
        }

        // -1 means no override, so every other language keeps the layout's size.
        if (dimenId != -1) {
            optionsLanguageTextSec.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(dimenId));
        }
    }

    private void changeKidsModeViews() {
        if (kidsMode) {
            textKidsModeOn.setTextColor(getResources().getColor(R.color.parents_more_games_text));
            textKidsModeOff.setTextColor(getResources().getColor(R.color.shop_play_stroke));
            kidsModeButton.setImageResource(R.drawable.parents_switch_on);
        } else {
            textKidsModeOn.setTextColor(getResources().getColor(R.color.shop_play_stroke));
            textKidsModeOff.setTextColor(getResources().getColor(R.color.parents_more_games_text));
            kidsModeButton.setImageResource(R.drawable.parents_switch_off);
        }
    }

    private void changeKidsMode(boolean activate) {
        if (activate != kidsMode) {
            kidsMode = activate;
            changeKidsModeViews();

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean("kids_mode_activated", kidsMode);
            editor.apply();

            MainActivity ma = (MainActivity) getActivity();
            if (ma != null) {
                ma.onConfigurationChanged();
            }
        }
    }

    /**
     * The pager is supplied from outside the fragment; onStart binds the indicator to it and the
     * about-us arrow moves it.
     */
    public void setPager(CustomViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onStart() {
        super.onStart();

        PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
        Tracker t = app.getTracker();
        // Each start reports a screen view named "For_Parents_0".
        t.setScreenName("For_Parents_0");
        t.send(new HitBuilders.AppViewBuilder().build());

        // The indicator is bound only when setView has found it and setPager has supplied the
        // pager.
        if ((indicator != null) && (pager != null)) {
            indicator.setViewPager(pager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        indicator.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The indicator is refreshed when this page becomes visible, with a null check because the
        // hint can come before setView.
        if (isVisibleToUser) {
            if (indicator != null) {
                indicator.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
