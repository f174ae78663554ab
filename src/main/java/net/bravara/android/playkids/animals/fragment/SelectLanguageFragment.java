/*
 * Lets the user choose the app's language from a spinner and then saves and applies it. onAttach
 * checks the network once, builds the adapter and cancels any language download in progress.
 * onActivityCreated reads the hideSplash argument, which makes the popup impossible to close until
 * a language is picked. setView preselects a predicted language and wires the select button. That
 * button hands control back to MainActivity, which either downloads the language's assets or
 * applies the language at once.
 */
package net.bravara.android.playkids.animals.fragment;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.CommonUtilities;
import net.bravara.android.playkids.animals.util.LanguageAdapter;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.CustomHeightSpinner;

public class SelectLanguageFragment extends PopupFragment {
	private LanguageAdapter adapter;

	/**
	 * Argument key; when true the popup can't be closed and MainActivity is told once a native
	 * language is chosen.
	 */
	public final static String HIDE_SPLASH_ON_END = "hideSplash";
	private boolean hideSplash = false;
	private boolean savedLanguage = false;
	/**
	 * Checked once in onAttach; it picks the adapter's mode and limits which language setView
	 * preselects.
	 */
	private boolean internetAvailable;
	/**
	 * The code to save when select is tapped; setView sets it first and the spinner listener
	 * updates it.
	 */
	private String selectedLanguage;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		internetAvailable = CommonUtilities.isNetworkAvailable(activity);
		adapter = new LanguageAdapter(activity, internetAvailable);
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point p = new Point();
		display.getSize(p);
		int width = p.x;
		// Width is in pixels, so a 720 px wide screen gets large text and a 480 px one does not.
		adapter.setLargeText(width > 480);
		
		LanguageManager manager = LanguageManager.getInstance(activity);
		//Cancel background language download if any
		manager.onCancelDownload();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			hideSplash = args.getBoolean(HIDE_SPLASH_ON_END, false);
		}
		if (hideSplash) {
			setDismissable(false);
		}
	}

	/**
	 * Also run from onResume, so the texts follow a language change made while paused.
	 */
	private void translateText(View view) {
		LanguageManager manager = LanguageManager.getInstance(getActivity());
		BorderedTextView title = (BorderedTextView) view.findViewById(R.id.title);
		title.setText(manager.getLocalizedResource(R.string.language_select_title));
		BorderedTextView selectButton = (BorderedTextView) view.findViewById(R.id.select);
		selectButton.setText(manager.getLocalizedResource(R.string.language_select_ok));
	}

	protected void setView(LayoutInflater inflater, FrameLayout container) {
		View view = inflater.inflate(R.layout.language_select_fragment, container, false);
		CustomHeightSpinner languageList = (CustomHeightSpinner) view.findViewById(R.id.language_list);
		// 296 dp is turned into pixels for this screen's density before it is applied as the
		// dropdown height.
		int dropdownHeight = (int) CommonUtilities.dpToPixels(getContext(), 296);
		languageList.setDropdownHeight(dropdownHeight);
		languageList.setAdapter(adapter);

        translateText(view);

		LanguageManager manager = LanguageManager.getInstance(getActivity());
		BorderedTextView title = (BorderedTextView) view.findViewById(R.id.title);
		title.setText(manager.getLocalizedResource(R.string.language_select_title));
		BorderedTextView selectButton = (BorderedTextView) view.findViewById(R.id.select);
		selectButton.setText(manager.getLocalizedResource(R.string.language_select_ok));

		container.addView(view);

		animalHeader.setImageResource(R.drawable.animal_header_rate);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
		params.setMargins(0, 0, 0, params.bottomMargin
				- view.getPaddingTop());
		animalHeader.setLayoutParams(params);

		// List show the first element, update this
		String predictedLanguage = manager.predictCurrentLanguage();
		// if no available internet connection, force selected locale to es_MX, pt_BR or en_US
		if (!internetAvailable)
		{
			// Offline, every Spanish variant maps to es_MX, pt_BR stays as it is, and anything
			// else becomes en_US. For example es_AR becomes es_MX and fr_FR becomes en_US.
			if (predictedLanguage.contains("es_")) {
				predictedLanguage = "es_MX";
			}
			else if (!predictedLanguage.equals("pt_BR")) {
				predictedLanguage = "en_US";
			}
		}

		// Select predicted language, with US as fallback for unknown languages
		int position = -1;
		int englishPosition = -1;
		// The loop stops at the first match. englishPosition is only used when nothing matched,
		// and then the whole list has been scanned.
		for (int i = 0; position == -1 && i < languageList.getCount(); i++)
		{
			LanguageManager.Language l = (LanguageManager.Language) languageList.getItemAtPosition(i);
			if (l.code.equals(predictedLanguage)) {
				selectedLanguage = l.code;
				position = i;
			}
			if (l.code.equals("en_US"))
				englishPosition = i;
		}

		//Failed to find language, select english one
		if (position == -1) {
			languageList.setSelection(englishPosition);
			selectedLanguage = "en_US";
		}
		else
			languageList.setSelection(position);
		languageList
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long id) {
						// Guards against positions the adapter doesn't hold before reading the
						// item.
						if (position < 0 || position >= parent.getCount())
							return;

						LanguageManager.Language l = (LanguageManager.Language) parent.getItemAtPosition(position);
						selectedLanguage = l.code;
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String language = SelectLanguageFragment.this.selectedLanguage;
				FragmentActivity a = getActivity();
				// The language is saved first and then made active for the running app.
				LanguageManager.getInstance(a).saveLanguage(language);
				LanguageManager.getInstance(a).setLanguage(language);

				SelectLanguageFragment.this.savedLanguage = true;
				// Closing is allowed before onClick(null), so a fragment opened with hideSplash
				// can now close as well.
				SelectLanguageFragment.this.setDismissable(true);
				// The activity is taken before the fragment closes itself, so the calls below
				// still have it.
				MainActivity main = (MainActivity) SelectLanguageFragment.this.getActivity();
				SelectLanguageFragment.this.onClick(null);

				if (SelectLanguageFragment.this.savedLanguage) {
					// Check if we have native or translated language assets
					if (!LanguageManager.NATIVE_LANGUAGES.contains(language))
						main.showDownloadingLanguage(SelectLanguageFragment.this.hideSplash);
					else {
						if (SelectLanguageFragment.this.hideSplash){
							main.onLanguageSelected();
						}
						// Native assets are on hand, so MainActivity refreshes its screens at
						// once.
						main.onConfigurationChanged();
					}
				}
			}
		});

	}

	public void onStart() {
		super.onStart();

		Tracker tracker = ((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker();
		tracker.setScreenName("Elegir-Idioma");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * getView is set here, because the view from onCreateView exists by the time onResume runs.
	 */
	public void onResume() {
		super.onResume();

		// update all texts if locale change while the activity was paused
		translateText(getView());
	}

}
