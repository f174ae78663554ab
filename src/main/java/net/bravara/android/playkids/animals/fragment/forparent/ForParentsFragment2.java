/*
 * Builds one page of the parents' pager with localized "about us" labels, links to a web page and
 * an e-mail composer, and per-language size tweaks for the title. setView builds the page and
 * wires the click handlers, each of which logs an analytics event before starting its activity.
 * setPager must be called before onStart for the pager indicator to be bound to the pager.
 * onResume and setUserVisibleHint then refresh the indicator.
 */
package net.bravara.android.playkids.animals.fragment.forparent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.fragment.PopupFragment;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.CloudyTextView;
import net.bravara.android.playkids.animals.view.CustomViewPager;

public class ForParentsFragment2 extends PopupFragment {

    private CustomViewPager pager;
    private SimpleViewPagerIndicator indicator;

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout container) {
        // attachToRoot is false and the view is added by hand, so the returned view is the
        // inflated root and the lookups below search only this page.
        View view = inflater.inflate(R.layout.for_parents_fragment_2, container, false);
        container.addView(view);

        // This page hides the inherited header view.
        animalHeader.setVisibility(View.GONE);

        indicator = (SimpleViewPagerIndicator) view.findViewById(R.id.pager_indicator);

        LanguageManager languageManager = LanguageManager.getInstance(getActivity());

        CloudyTextView aboutUsText = (CloudyTextView) view.findViewById(R.id.aboutUsTextView);
        // Labels come from LanguageManager rather than plain resources, so they follow the in-app
        // language. toUpperCase() with no argument uses the device's default locale, not that
        // language.
        aboutUsText.setText(languageManager.getLocalizedResource(R.string.ralneria_about_us).toString().toUpperCase());

        CloudyTextView aboutUsAgeText = (CloudyTextView) view.findViewById(R.id.aboutUsAgeText);
        aboutUsAgeText.setText(languageManager.getLocalizedResource(R.string.years).toString().toUpperCase());

        CloudyTextView aboutUsFlagsTitle = (CloudyTextView) view.findViewById(R.id.aboutUsFlagsTitle);
        aboutUsFlagsTitle.setText(languageManager.getLocalizedResource(R.string.available_in_18_languages).toString().toUpperCase());

        CloudyTextView aboutUsFlagsText = (CloudyTextView) view.findViewById(R.id.aboutUsFlagsText);
        aboutUsFlagsText.setText(languageManager.getLocalizedResource(R.string.about_all_rights).toString().toUpperCase());

        CloudyTextView aboutUsSite = (CloudyTextView) view.findViewById(R.id.aboutUsFlagsText2);
        // " / " is appended to the site label but not to the e-mail label.
        aboutUsSite.setText(languageManager.getLocalizedResource(R.string.about_site).toString().toUpperCase() + " / ");

        CloudyTextView aboutUsEmail = (CloudyTextView) view.findViewById(R.id.aboutUsFlagsText3);
        aboutUsEmail.setText(languageManager.getLocalizedResource(R.string.about_email).toString().toUpperCase());

        CloudyTextView parentsFacebook = (CloudyTextView) view.findViewById(R.id.parents_facebook);
        parentsFacebook.setText(languageManager.getLocalizedResource(R.string.like_us_on_facebook).toString().toUpperCase());
        // The Facebook and more-games handlers are nested classes of ForParentSliderFragment,
        // built with the current activity.
        parentsFacebook.setOnClickListener(new ForParentSliderFragment.FacebookFanpage(getActivity()));

        CloudyTextView parentsMoreGames = (CloudyTextView) view.findViewById(R.id.parents_more_games);
        parentsMoreGames.setText(languageManager.getLocalizedResource(R.string.more_games).toString().toUpperCase());
        parentsMoreGames.setOnClickListener(new ForParentSliderFragment.MoreGamesPage(getActivity()));

        aboutUsSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before the browser starts, in category "For_Parents" with
                // action "Webpage" and value 0.
                PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
                Tracker t = app.getTracker();
                t.send(new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Webpage").setValue(0).build());

                // The URL comes from regular resources, not LanguageManager, so it does not depend
                // on the chosen language.
                String url = getResources().getString(R.string.developer_homepage);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        aboutUsEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send tracker
                PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
                Tracker t = app.getTracker();
                t.send(new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("E-mail").setValue(0).build());


                // ACTION_SEND with text/plain and an EXTRA_EMAIL array pre-fills the recipient in
                // any app that accepts shared text. The address is the localized about_email
                // string, not uppercased, unlike its label.
                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                String[] to_emails = {LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.about_email).toString()};
                myIntent.putExtra(Intent.EXTRA_EMAIL, to_emails);
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException ignore) {
                } // No mail app: nothing opens.


            }
        });
        //ajuste tamaño texto por idioma

        Resources r = getActivity().getResources();
        String currentLanguage = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
        // -1 means no override: the layout's text size stays for every language other than the
        // four in the switch.
        int dimenId = -1;

        switch (currentLanguage) {

            case "hi_IN":
                dimenId = R.dimen.about_us_text_size_in;
                // Adds 2 px of extra spacing with a multiplier of 1, on top of the smaller text
                // size.
                aboutUsText.setLineSpacing(2, 1);
                break;
            case "ru_RU":
                dimenId = R.dimen.about_us_text_size_ru;
                break;
            case "zh_CN":
                dimenId = R.dimen.about_us_text_size_zh;
                break;
            case "ja_JP":
                dimenId = R.dimen.about_us_text_size_ja;
                break;

        }

        if (dimenId != -1) {
            // getDimensionPixelSize already converts the dimen to whole pixels, so the size is set
            // in raw px to avoid scaling it a second time.
            aboutUsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(dimenId));
        }
    }

    /**
     * The pager is supplied from outside the fragment and is only used in onStart to bind the
     * indicator.
     */
    public void setPager(CustomViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onStart() {
        super.onStart();

        PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
        Tracker t = app.getTracker();
        // Each start reports a screen view named "For_Parents_2".
        t.setScreenName("For_Parents_2");
        t.send(new HitBuilders.AppViewBuilder().build());

        // The indicator is set in setView and the pager by setPager; the binding is skipped until
        // both exist.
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

        // The indicator is refreshed only when the page becomes visible. The null check is there
        // because the hint can arrive before the view exists.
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
