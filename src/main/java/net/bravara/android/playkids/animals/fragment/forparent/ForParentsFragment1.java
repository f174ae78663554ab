/*
 * Builds the second page of the parents' popup: a music toggle, a restore-purchases button, an
 * about-us button that moves the pager, and the shared Facebook and more-games links. The mute
 * state belongs to the BackgroundSoundPlayer singleton. A tap flips it, restarts the menu ambience
 * when sound comes back on and nothing is playing, refreshes the button and label, and saves the
 * state as "Mute" in "GeneralPreferences". The pager comes from setPager and is used both to bind
 * the page indicator in onStart and by the about-us button.
 */
package net.bravara.android.playkids.animals.fragment.forparent;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.PopupFragment;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.CloudyTextView;
import net.bravara.android.playkids.animals.view.CustomViewPager;
import net.bravara.android.playkids.animals.view.TouchHighlightImageButton;

public class ForParentsFragment1 extends PopupFragment {
	/**
	 * Set through setPager. onStart binds the indicator to it, and the about-us button switches
	 * its page.
	 */
	private CustomViewPager pager;
	private SimpleViewPagerIndicator indicator;
	
	@Override
	protected void setView(LayoutInflater inflater, FrameLayout parent) {
		final View view = inflater.inflate(R.layout.for_parents_fragment_1, parent, false);
		parent.addView(view);
		
		animalHeader.setVisibility(View.GONE);
		
		indicator = (SimpleViewPagerIndicator) view.findViewById(R.id.pager_indicator);
		
		LanguageManager languageManager = LanguageManager.getInstance(getActivity());
		
		BorderedTextView titulo = (BorderedTextView) view.findViewById(R.id.for_parents_title);
		titulo.setText(languageManager
					.getLocalizedResource(R.string.menu_for_parents)
					.toString().toUpperCase());	
		
		final CloudyTextView textMusic = (CloudyTextView) view.findViewById(R.id.imageViewOptionsMenuMusicText);
		final TouchHighlightImageButton musicButton = (TouchHighlightImageButton) view.findViewById(R.id.imageButtonOptionsMenuMusicButton);
		
		// The label names the action a tap would take, not the current state: while muted, the
		// button shows its off image and the label reads music_on.
		if (BackgroundSoundPlayer.getInstance(getActivity()).isMuted()) {
			musicButton.setImageResource(R.drawable.optionsmenu_music_button_off);
			textMusic.
					setText(languageManager
							.getLocalizedResource(R.string.music_on)
							.toString().toUpperCase());
		} else {
			musicButton.setImageResource(R.drawable.optionsmenu_music_button_on);
			textMusic.
					setText(languageManager
							.getLocalizedResource(R.string.music_off)
							.toString().toUpperCase());
		}
		
		final CloudyTextView textPurchase = (CloudyTextView) view.findViewById(R.id.text_purchase);
		textPurchase.
				setText(languageManager
						.getLocalizedResource(R.string.purchase_refresh)
						.toString().toUpperCase());

		final CloudyTextView textAbout = (CloudyTextView) view.findViewById(R.id.text_about_us);
		textAbout.
				setText(languageManager
						.getLocalizedResource(R.string.about_us_title)
						.toString().toUpperCase());

		CloudyTextView textAboutSec = (CloudyTextView) view.findViewById(R.id.text_about_us_sec);
		textAboutSec.
				setText(languageManager
						.getLocalizedResource(R.string.about_us_description)
						.toString().toUpperCase());
		
		CloudyTextView facebookText = (CloudyTextView) view.findViewById(R.id.parents_facebook);
		facebookText.setText(languageManager
					.getLocalizedResource(R.string.like_us_on_facebook)
					.toString().toUpperCase());
		facebookText.setOnClickListener(new ForParentSliderFragment.FacebookFanpage(getActivity()));
		
		CloudyTextView moreGamesText = (CloudyTextView) view.findViewById(R.id.parents_more_games);
		moreGamesText.setText(languageManager
				.getLocalizedResource(R.string.more_games)
				.toString().toUpperCase());
		moreGamesText.setOnClickListener(new ForParentSliderFragment.MoreGamesPage(getActivity()));
		
		musicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BackgroundSoundPlayer bgPlayer = BackgroundSoundPlayer.getInstance(getActivity());
				
				// Flips the mute flag. Playback only restarts when sound is now on and the player
				// is idle, so a track already playing is not started again.
				bgPlayer.mute(!bgPlayer.isMuted());
				if(!bgPlayer.isMuted() && !bgPlayer.isPlaying())
					bgPlayer.playBackgroundSound(R.raw.sonido_ambiente_menu);
				
				LanguageManager languageManager = LanguageManager.getInstance(getActivity());
				
				// The branch reads isMuted after the flip, so the button, the label and the
				// analytics label all describe the new state.
				if (bgPlayer.isMuted()) {
					((PlayKidsAnimalsApp) ForParentsFragment1.this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
	                .setCategory("For_Parents")
	                .setAction("Turn-Music")
	                .setLabel("off")
	                .setValue(0)
	                .build());
					musicButton.setImageResource(R.drawable.optionsmenu_music_button_off);
					textMusic.
							setText(languageManager
									.getLocalizedResource(R.string.music_on)
									.toString().toUpperCase());
				} else {
					((PlayKidsAnimalsApp) ForParentsFragment1.this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
	                .setCategory("For_Parents")
	                .setAction("Turn-Music")
	                .setLabel("on")
	                .setValue(0)
	                .build());
					musicButton.setImageResource(R.drawable.optionsmenu_music_button_on);
					textMusic.
							setText(languageManager
									.getLocalizedResource(R.string.music_off)
									.toString().toUpperCase());
				}
				
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
				editor.putBoolean("Mute", bgPlayer.isMuted());
				// commit writes the preference synchronously, before the click handler returns.
				editor.commit();
			}
		});
		
		view.findViewById(R.id.button_purchase).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((PlayKidsAnimalsApp) ForParentsFragment1.this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("For_Parents")
                .setAction("Restore-Purchases")
                .setLabel("started")
                .setValue(0)
                .build()); 
				((MainActivity) getActivity()).refreshPurchases();
			}
		});
		
		view.findViewById(R.id.button_about_us).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((PlayKidsAnimalsApp) ForParentsFragment1.this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("For_Parents")
                .setAction("About-Us")
                .setValue(0)
                .build());
				// Jumps to the pager's third page (index 2). This relies on setPager having been
				// called before the button is tapped.
				pager.setCurrentItem(2);
			}
		});
		
		final String currentLanguage = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
		// Only "hi_IN" is adjusted: its three option labels get a top padding of -15 pixels, since
		// setPadding takes raw pixels.
		switch (currentLanguage) {
		case "hi_IN":
			textMusic.setPadding(0, -15,0,0);
			textPurchase.setPadding(0, -15,0,0);
			textAbout.setPadding(0, -15,0,0);
			break;
		}
	}
	
	public void setPager(CustomViewPager pager) {
		this.pager = pager;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Tracker t = ((PlayKidsAnimalsApp) this.getActivity().getApplication()).getTracker();
		t.setScreenName("For_Parents_1");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Call to setViewPager after setPager
		if (indicator != null && pager != null) {
			indicator.setViewPager(pager);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Like the first page, this uses indicator without a null check, relying on setView having
		// assigned it.
		indicator.notifyDataSetChanged();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// The null check covers visibility hints that arrive before setView has looked up the
		// indicator.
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
