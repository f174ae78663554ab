/*
 * Shows an error popup whose title, description and analytics name come from the ErrorTypes value
 * in the arguments. When the hideSplash argument is set, a retry button restarts the full download
 * of the current language; otherwise the button is hidden. If the popup is detached while
 * hideSplash is still true, the saved language is reset to "default" and the language picker is
 * shown.
 */
package net.bravara.android.playkids.animals.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.LanguageManager;

public class ErrorPopup extends PopupFragment {

	public static final String ERROR_TYPE = "errorType";
	/**
	 * True only when the arguments ask for it. RetryDownload clears it so that onDetach then skips
	 * the language reset.
	 */
	private boolean hideSplash = false;

	/**
	 * Each constant pairs a title and a description string resource with the name logged after
	 * "Error-". DOWNLOAD and DOWNLOAD_LANGUAGE differ only in that name, and INAPP_UNAVAILABLE
	 * shares their title.
	 */
	public enum ErrorTypes implements Serializable {
		GENERIC(R.string.error_title, R.string.error_description, "Generico"), NO_SPACE(
				R.string.error_space_title, R.string.error_space_description,
				"FaltaEspacio"), DOWNLOAD(R.string.error_conection_title,
				R.string.error_conection_description, "Descarga"), INAPP_UNAVAILABLE(
				R.string.error_conection_title,
				R.string.error_inapp_conection_description, "Inapp-Unavailable"), INAPP(
				R.string.error_inapp_title, R.string.error_inapp_description,
				"Inapp-Transaction"), DOWNLOAD_LANGUAGE(R.string.error_conection_title,
				R.string.error_conection_description, "Descarga-Idioma");

		private int title;
		private int description;
		private String trackName;

		ErrorTypes(int title, int description, String trackName) {
			this.title = title;
			this.description = description;
			this.trackName = trackName;
		}

		public int getTitleRes() {
			return title;
		}

		public int getDescriptionRes() {
			return description;
		}

		public String getTrackName() {
			return trackName;
		}
	}

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout menuBase) {
		View v = inflater.inflate(R.layout.error_popup_fragment, menuBase,
				false);

		menuBase.addView(v);
		ErrorTypes errorType = (ErrorTypes) getArguments().getSerializable(
				ERROR_TYPE);

		if (getArguments() != null)
			hideSplash = getArguments().getBoolean("hideSplash", false);

		LanguageManager lanMng = LanguageManager.getInstance(getActivity());
		((TextView) v.findViewById(R.id.title)).setText(lanMng
				.getLocalizedResource(errorType.getTitleRes()));
		((TextView) v.findViewById(R.id.description)).setText(lanMng
				.getLocalizedResource(errorType.getDescriptionRes()));

		// Every error type replaces the header animal with the alert picture.
		animalHeader
				.setImageResource(R.drawable.popup_header_animal_alert);

		TextView goToDownload = (TextView) v.findViewById(R.id.retry_button);
		if (hideSplash) {
			// The retry button reuses the adult gate's failure button text.
			goToDownload.setText(lanMng
					.getLocalizedResource(R.string.adult_gate_result_fail_button));
			goToDownload.setOnClickListener(new RetryDownload());
			goToDownload.setVisibility(View.VISIBLE);
			goToDownload.bringToFront();
		} else {
			goToDownload.setVisibility(View.GONE);
		}
		RelativeLayout.LayoutParams layoutParams = 
	    		(RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, layoutParams.bottomMargin - 
        		v.getPaddingTop());
        animalHeader.setLayoutParams(layoutParams);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		ErrorTypes errorType = (ErrorTypes) getArguments().getSerializable(
				ERROR_TYPE);

		Tracker t = ((PlayKidsAnimalsApp) getActivity().getApplication())
				.getTracker();
		// For example, NO_SPACE logs the screen name "Error-FaltaEspacio".
		t.setScreenName("Error-" + errorType.getTrackName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Clears hideSplash before calling the base onClick with a null view, so onDetach won't switch
	 * to language selection. It then shows the language download screen and restarts the full
	 * download of the current language.
	 */
	private class RetryDownload implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			MainActivity mainActivity = (MainActivity) getActivity();
			if (mainActivity != null) {
				hideSplash = false;
				ErrorPopup.this.onClick(null);
				mainActivity.showDownloadingLanguage(true);
				LanguageManager
						.getInstance(mainActivity)
						.initializeFullLanguageDownload(
								LanguageManager.getInstance(mainActivity)
										.getCurrentLanguage());
			}
		}
	}

	@Override
	public void onDetach() {
		MainActivity mainActivity = (MainActivity) getActivity();

		// The language reset runs only while an activity is still attached and hideSplash is still
		// true.
		if (mainActivity != null && hideSplash) {
			LanguageManager.getInstance(mainActivity).saveLanguage(
					"default");
			mainActivity.showSelectLanguage();
		}

		super.onDetach();
	}
}
