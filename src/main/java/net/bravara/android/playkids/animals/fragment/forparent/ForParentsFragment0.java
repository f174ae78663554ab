/*
 * Builds the first page of the parents' settings popup: it fills every label with upper-cased
 * localized text, shows the premium pack price, and wires the language spinner, the store link and
 * an on/off kids mode switch. Kids mode is read from the "GeneralPreferences" shared preferences
 * while the view is built and kept in the kidsMode field. changeKidsMode writes it back and
 * repaints the switch through changeKidsModeViews. Picking a different language closes this popup,
 * opens a ForParentSliderFragment, saves and applies the language, and asks MainActivity to
 * refresh. A per-language switch then resizes some texts and shifts some margins, and onStart
 * binds the page indicator to the pager only if setPager was called before it.
 */
package net.bravara.android.playkids.animals.fragment.forparent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.PopupFragment;
import net.bravara.android.playkids.animals.util.CommonUtilities;
import net.bravara.android.playkids.animals.util.LanguageAdapter;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.CloudyTextView;
import net.bravara.android.playkids.animals.view.CustomHeightSpinner;
import net.bravara.android.playkids.animals.view.CustomViewPager;
import net.bravara.android.playkids.animals.view.TouchHighlightImageButton;

public class ForParentsFragment0 extends PopupFragment {
	/**
	 * Owned by the hosting pager code through setPager; onStart reads it to bind the indicator,
	 * and it stays null if setPager is never called.
	 */
	private CustomViewPager pager;
	private SimpleViewPagerIndicator indicator;
	
	/**
	 * Language code chosen in the spinner. It is set during setView to the current language, or to
	 * "en_US" if the current one is not listed, and replaced on each spinner selection.
	 */
	private String selectedLanguage;
	
	private TouchHighlightImageButton kidsModeButton;
	private CloudyTextView textKidsModeOn;
	private CloudyTextView textKidsModeOff;
	/**
	 * In-memory copy of the "kids_mode_activated" preference. changeKidsMode compares against it
	 * so that repeated taps on the same button write nothing.
	 */
	private boolean kidsMode;
	
	@Override
	protected void setView(LayoutInflater inflater, FrameLayout parent) {
		// The layout is inflated against the parent so its layout params resolve, but not
		// attached, because it is added to the parent explicitly on the next line.
		View view = inflater.inflate(R.layout.for_parents_fragment_0, parent, false);
		parent.addView(view);
		
		animalHeader.setVisibility(View.GONE);
		
		indicator = (SimpleViewPagerIndicator) view.findViewById(R.id.pager_indicator);
		
		LanguageManager languageManager = LanguageManager.getInstance(getActivity());
		
		BorderedTextView titulo = (BorderedTextView) view.findViewById(R.id.for_parents_title);
		titulo.setText(languageManager
					.getLocalizedResource(R.string.menu_for_parents)
					.toString().toUpperCase());
		
		CloudyTextView idiomaOpciones = (CloudyTextView) view.findViewById(R.id.optionsLanguageText);
		idiomaOpciones.setText(languageManager
					.getLocalizedResource(R.string.language_title)
					.toString().toUpperCase());	
			
		CloudyTextView idiomaOpcionesSec = (CloudyTextView) view.findViewById(R.id.optionsLanguageTextSec);
		idiomaOpcionesSec.setText(languageManager
						.getLocalizedResource(R.string.language_description)
						.toString().toUpperCase());
		
		CloudyTextView goToMarketText = (CloudyTextView) view.findViewById(R.id.goToMarketText);
		goToMarketText.setText(languageManager
				.getLocalizedResource(R.string.unlock_more_than_3_hours)
				.toString().toUpperCase());
		
		CloudyTextView goToMarketTextDos = (CloudyTextView) view.findViewById(R.id.goToMarketText2);
		goToMarketTextDos.setText(languageManager
					.getLocalizedResource(R.string.buy_pack_all_shop)
					.toString().toUpperCase());	
			
		final RelativeLayout goToMarketLayout = (RelativeLayout) view.findViewById(R.id.layout_go_to_market);
		
		CloudyTextView premiumText1 = (CloudyTextView) view.findViewById(R.id.store_premium_text_1);
		premiumText1.setText(languageManager
					.getLocalizedResource(R.string.menu_premium)
					.toString().toUpperCase());	
		
		CloudyTextView premiumText2 = (CloudyTextView) view.findViewById(R.id.store_premium_text_2);
		// The key joins all eight level ids with "|". The returned price string is shown as it is,
		// without upper-casing, unlike the other labels.
		premiumText2.setText(PurchasesManager.getInstance(getActivity()).
					getPriceForItem("level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea"));	
		
		CloudyTextView kidsModeTitle = (CloudyTextView) view.findViewById(R.id.kidsModeText);
		kidsModeTitle.setText(languageManager
							.getLocalizedResource(R.string.kids_mode)
							.toString().toUpperCase());
		
		CloudyTextView kidsModeDescription = (CloudyTextView) view.findViewById(R.id.kidsModeTextSec);
		kidsModeDescription.setText(languageManager
									.getLocalizedResource(R.string.kids_mode_description)
									.toString().toUpperCase());
		
		textKidsModeOff = (CloudyTextView) view.findViewById(R.id.kidsModeTextOff);
		textKidsModeOff.setText(languageManager
					.getLocalizedResource(R.string.kids_mode_off)
					.toString().toUpperCase());	
		
		
		kidsModeButton = (TouchHighlightImageButton) view.findViewById(R.id.kidsModeButton);
		
		textKidsModeOn = (CloudyTextView) view.findViewById(R.id.kidsModeTextOn);
		textKidsModeOn.setText(languageManager
					.getLocalizedResource(R.string.kids_mode_on)
					.toString().toUpperCase());	

		// load current kids mode state
		kidsMode = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getBoolean("kids_mode_activated", false);
		// This must run after textKidsModeOn, textKidsModeOff and kidsModeButton are looked up,
		// because changeKidsModeViews writes to all three.
		changeKidsModeViews();
		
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

		final CustomHeightSpinner langSpinner = (CustomHeightSpinner) view.findViewById(R.id.language_list);
		
		// Caps the dropdown list at 296 dp, converted to pixels for the current screen density.
		langSpinner.setDropdownHeight((int)CommonUtilities.dpToPixels(getContext(), 296));

		langSpinner.setAdapter(new LanguageAdapter(getActivity()));

		int posSelected;
		// setPopupBackgroundDrawable only exists from API 16 (Jelly Bean), so older devices keep
		// the default popup background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			langSpinner.setPopupBackgroundDrawable(this.getResources().getDrawable(R.drawable.language_dropdown_background));
		}

		int posEnglish = -1;
		posSelected = -1;
		
		final String currentLanguage = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
		
		// The loop stops as soon as the current language is found. For items [es_ES, en_US, fr_FR]
		// with current "fr_FR": i=1 sets posEnglish=1, i=2 sets posSelected=2, and the loop ends.
		// posEnglish only matters when no match is found, and then the loop has scanned every
		// item.
		for (int i = 0; posSelected == -1 && i < langSpinner.getCount(); i++) {
			LanguageManager.Language l = (LanguageManager.Language) langSpinner.getItemAtPosition(i);
			if (l.code.equals(currentLanguage)) {
				this.selectedLanguage = l.code;
				posSelected = i;
			}
			
			if (l.code.equals("en_US")) {
				posEnglish = i;
			}
		}
		
		// When there is no match, selectedLanguage becomes "en_US" and the spinner shows the
		// English entry.
		if (posSelected == -1) {
			// selected language doesn't exists, use english
			this.selectedLanguage = "en_US";
			langSpinner.setSelection(posEnglish);
		} else {
			langSpinner.setSelection(posSelected);
		}

		// The listener is attached after setSelection. A selection callback for the already active
		// language does nothing, because the check below compares the choice with
		// LanguageManager's current language.
		langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position < 0 && position >= parent.getCount()) {
					return;
				}
				
				LanguageManager.Language lang = (LanguageManager.Language) parent.getItemAtPosition(position);
				
				ForParentsFragment0.this.selectedLanguage = lang.code;
				
				final MainActivity act = (MainActivity)getActivity();
				LanguageManager lm = LanguageManager.getInstance(act);
				
				// Only a real change goes on. The popup is closed first, and the slider fragment
				// is added to layout_main_menu_base with a back-stack entry.
				// commitAllowingStateLoss lets the transaction go through even if the activity has
				// already saved its state.
				if (!lm.getCurrentLanguage().equals(ForParentsFragment0.this.selectedLanguage)) {
					ForParentsFragment0.this.closePopup();
					
					final ForParentSliderFragment next = new ForParentSliderFragment();
					ForParentsFragment0.this.getActivity().getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.layout_main_menu_base, next)
						.show(next)
						.addToBackStack(null)
						.commitAllowingStateLoss();
					
					
					// Save the selected language
					if(lm.saveLanguage(selectedLanguage)){
						// A true result from saveLanguage is what makes the activity show its
						// downloading-language view. The language is then applied and the activity
						// is told to refresh, whatever that result was.
						if(act != null) {
							act.showDownloadingLanguage();
						}
					}
					
					lm.setLanguage(ForParentsFragment0.this.selectedLanguage);
					
					if (act != null) {
						act.onConfigurationChanged();
					}
					
					((PlayKidsAnimalsApp) ForParentsFragment0.this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
	                .setCategory("For_Parents")
	                .setAction("Cambiar-Idioma")
	                .setLabel(ForParentsFragment0.this.selectedLanguage)
	                .setValue(0)
	                .build());
				}
						
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// The tap logs a "Tienda" analytics event, then asks MainActivity to open the shop with
		// true.
		goToMarketLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((PlayKidsAnimalsApp) ForParentsFragment0.this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("For_Parents")
                .setAction("Tienda")
                .setValue(0)
                .build());
				((MainActivity) getActivity()).onShopOpen(true);
			}
		});
		
		// The tap calls changeKidsMode(false), which does nothing if kids mode is already off. The
		// "off" analytics event is sent either way.
		view.findViewById(R.id.button_off).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeKidsMode(false);
				((PlayKidsAnimalsApp) ForParentsFragment0.this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("For_Parents")
                .setAction("Kids-Mode")
                .setLabel("off")
                .setValue(0)
                .build());
			}
		});
		
		// Mirrors the off button: it turns kids mode on, and the "on" event is logged even when
		// nothing changed.
		view.findViewById(R.id.button_on).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeKidsMode(true);
				((PlayKidsAnimalsApp) ForParentsFragment0.this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("For_Parents")
                .setAction("Kids-Mode")
                .setLabel("on")
                .setValue(0)
                .build());
			}
		});
		
		Resources res = getActivity().getResources();
		
		
		
		// Bloque para el ajuste de los idiomas
		int textSize = -1;
		int titleSize = -1;
		int premiumSize = -1;
		int marginTopText = -1;
		int marginTopExtraImage = -1;
		int kidsModeDescSize = -1;
		
		switch (LanguageManager.getInstance(getActivity()).getCurrentLanguage()) {

		case "ru_RU":
			textSize = R.dimen.kids_mode_desc_smaller;
			titleSize = R.dimen.go_to_store_title_ru;
			kidsModeDescSize = R.dimen.kids_mode_desc_ru;
			break;
		case "ar_SA":
			marginTopText = R.dimen.store_images_margin_text_in;
			break;
		case "hi_IN":
			kidsModeDescSize = R.dimen.kids_mode_desc_hi;
			marginTopText = R.dimen.store_images_margin_text_in;
			marginTopExtraImage = R.dimen.store_images_margin_top_extra_in;
			break;
			
		case "tr_TR":
			kidsModeDescSize = R.dimen.kids_mode_desc_smaller;
			titleSize = R.dimen.go_to_store_title_tr;
			premiumSize = R.dimen.store_images_text_tr;
			break;
			
		case "fr_FR":
			titleSize = R.dimen.go_to_store_title_fr;
			break;
		
		case "de_DE":
			titleSize = R.dimen.go_to_store_title_de;
			break;
		
		case "fil_PH":
			titleSize = R.dimen.go_to_store_title_ph;
			kidsModeDescSize = R.dimen.kids_mode_desc_smaller;
			break;
		case "id_ID":
			textSize = R.dimen.kids_mode_desc_smaller;
			kidsModeDescSize = R.dimen.kids_mode_desc_id;
			break;
		case "ml_MY":
			textSize = R.dimen.kids_mode_desc_smaller;
			titleSize = R.dimen.go_to_store_title_my;
			kidsModeDescSize = R.dimen.kids_mode_desc_smaller;
			break;
		}
		
		// The extra margin is added to each image's existing topMargin rather than replacing it.
		// For "hi_IN", all four store images move down by store_images_margin_top_extra_in.
		if (marginTopExtraImage != -1) {
			int marginTopImage = res.getDimensionPixelSize(marginTopExtraImage);

			RelativeLayout.LayoutParams paramsImageLeftTop = (RelativeLayout.LayoutParams) ((ImageView) view
					.findViewById(R.id.store_left_image_top)).getLayoutParams();
			paramsImageLeftTop.topMargin += marginTopImage;

			RelativeLayout.LayoutParams paramsImageLeftBottom = (RelativeLayout.LayoutParams) ((ImageView) view
					.findViewById(R.id.store_left_image_bottom)).getLayoutParams();
			paramsImageLeftBottom.topMargin += marginTopImage;

			RelativeLayout.LayoutParams paramsImageRightTop = (RelativeLayout.LayoutParams) ((ImageView) view
					.findViewById(R.id.store_right_image_top)).getLayoutParams();
			paramsImageRightTop.topMargin += marginTopImage;

			RelativeLayout.LayoutParams paramsImageRightBottom = (RelativeLayout.LayoutParams) ((ImageView) view
					.findViewById(R.id.store_right_image_bottom)).getLayoutParams();
			paramsImageRightBottom.topMargin += marginTopImage;
		}
		
		if (textSize != -1) {
			// The size is set in pixels because getDimensionPixelSize has already converted the
			// dimension for this screen.
			idiomaOpcionesSec.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(textSize));
		}
		
		if (titleSize != -1) {
			goToMarketText.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(titleSize));
		}
		
		if (premiumSize != -1) {
			premiumText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(premiumSize));
		}

		// Unlike the image margins, the premium label's topMargin is overwritten, not added to.
		// This applies to "ar_SA" and "hi_IN", and is skipped if the label has no layout params.
		if (marginTopText != -1) {
			RelativeLayout.LayoutParams plabelPremiumNumberParams = (RelativeLayout.LayoutParams) premiumText1
					.getLayoutParams();
			if (plabelPremiumNumberParams != null) {
				plabelPremiumNumberParams.topMargin = res.getDimensionPixelSize(marginTopText);
			}
		}
		
		if (kidsModeDescSize != -1) {
			kidsModeDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(kidsModeDescSize));
		}
	}
	
	/**
	 * The active side's label gets the parents_more_games_text colour and the inactive side gets
	 * shop_play_stroke, while the switch image follows kidsMode.
	 */
	private void changeKidsModeViews() {
		if (kidsMode) {
			textKidsModeOn.setTextColor(this.getResources().getColor(R.color.parents_more_games_text));
			textKidsModeOff.setTextColor(this.getResources().getColor(R.color.shop_play_stroke));
			kidsModeButton.setImageResource(R.drawable.parents_switch_on);
		} else {
			textKidsModeOn.setTextColor(this.getResources().getColor(R.color.shop_play_stroke));
			textKidsModeOff.setTextColor(this.getResources().getColor(R.color.parents_more_games_text));
			kidsModeButton.setImageResource(R.drawable.parents_switch_off);
		}
	}
	
	/**
	 * The field is updated and the views repainted before the preference is written with apply,
	 * which saves asynchronously. After that, MainActivity gets onConfigurationChanged, if the
	 * fragment is still attached.
	 */
	private void changeKidsMode(boolean kidsMode) {
		if (kidsMode != this.kidsMode) {
			// save kids mode state
			this.kidsMode = kidsMode;
			
			changeKidsModeViews();
			
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("kids_mode_activated", this.kidsMode);
			editor.apply();
						
			// notify the activity of the change
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				activity.onConfigurationChanged();
			}
		}
	}
	
	/**
	 * This must be called before onStart for the indicator to be bound to the pager.
	 */
	public void setPager(CustomViewPager pager) {
		this.pager = pager;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Tracker t = ((PlayKidsAnimalsApp) this.getActivity().getApplication()).getTracker();
		t.setScreenName("For_Parents_0");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Call to setViewPager after setPager
		if (indicator != null && pager != null) {
			indicator.setViewPager(pager);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This relies on setView having assigned indicator, which it does for each built view.
		indicator.notifyDataSetChanged();
	}
	
	/**
	 * The indicator is null-checked because this can be called before setView has run, when no
	 * indicator has been looked up yet.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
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
