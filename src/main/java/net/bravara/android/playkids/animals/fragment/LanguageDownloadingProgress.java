/*
 * Shows download progress for the current language in a popup that starts non-dismissable. It
 * listens to LevelDownloadManager from onStart to onStop. Progress callbacks drive the bar and
 * text, while onDownloadFinished and onError set a flag and close the popup through onClick(null).
 * onDetach then acts on those flags: a finished download refreshes the activity, and a download
 * with no error reopens language selection.
 */
package net.bravara.android.playkids.animals.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.forparent.ForParentSliderFragment;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LevelDownloadManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.CloudyTextView;

public class LanguageDownloadingProgress extends PopupFragment implements LevelDownloadManager.AsyncDownloadProgress {
	/**
	 * Set from the current language in onActivityCreated; it serves as the level name the download
	 * manager asks for and as the analytics label.
	 */
	private String languageCode;

	private ProgressBar progress;
	private TextView progressText;
	/**
	 * Read from the "hideSplash" argument; when true, a finished download also calls
	 * onLanguageSelected on the activity.
	 */
	private boolean hideSplash = false;
	
	/**
	 * haveFinished and haveError choose onDetach's branch; haveError also stops a second error
	 * from adding another ErrorPopup.
	 */
	private boolean haveFinished;
	private boolean haveError = false;
	
	protected void setView(LayoutInflater inflater, FrameLayout container) {
		View view = inflater.inflate(R.layout.language_downloading_progress_fragment, container, false);
		
		BorderedTextView title = (BorderedTextView)view.findViewById(R.id.title);
		progress = (ProgressBar)view.findViewById(R.id.progress);
		progressText = (TextView)view.findViewById(R.id.progress_text);
		
		progress.setProgress(0);
		progressText.setText("0%");
		CloudyTextView cancelButton = (CloudyTextView)view.findViewById(R.id.cancel_button);
		
		container.addView(view);
		
		title.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.language_update_title));
		cancelButton.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.language_select_cancel));
		cancelButton.setOnClickListener(this);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)animalHeader.getLayoutParams();
		// Same header shift as the in-app check popup, but 2 pixels further: e.g. 40 - 12 - 2 =
		// 26.
		params.setMargins(0, 0, 0, params.bottomMargin - view.getPaddingTop() - 2);
		animalHeader.setLayoutParams(params);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The popup starts non-dismissable; onClick turns dismissal back on only for the cancel or
		// close button or an internal close.
		this.setDismissable(false, true);
		this.haveFinished = false;
		this.languageCode = LanguageManager.getInstance(getActivity()).getCurrentLanguage();

		if (this.getArguments() != null) {
			this.hideSplash = this.getArguments().getBoolean("hideSplash", false);
		}
	}
	
	@Override
	public void onClick(View v) {
		// A null view means onError or onDownloadFinished is closing the popup: it goes through
		// this branch too, but only a tap counts as a cancelled download.
		if (v == null || v.getId() == R.id.cancel_button || v.getId() == R.id.close_button) {
			if (v != null) {
				Tracker tracker = ((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory("Descarga-Idioma").setAction("Descarga-Cancelada").setLabel(this.languageCode).setValue(0).build());
			}
			setDismissable(true);
		}
		
		// Any other view reaches the parent's handling without dismissal being re-enabled.
		super.onClick(v);
	}
	
	@Override
	public void onDetach() {
		// getActivity() can be null here, and then no follow-up runs. super.onDetach is called
		// last so the activity is still reachable for the steps above it.
		MainActivity activity = (MainActivity)getActivity();
		
		if (activity != null) {
			Log.i("TEST", "haveFinished: " + haveFinished + " hideSplash: " + this.hideSplash);
			// After success, this branch optionally leaves the splash and reapplies the
			// configuration. Unless isFirstView is set, it then adds ForParentSliderFragment on
			// the back stack. commitAllowingStateLoss keeps that commit from throwing if state was
			// already saved.
			if (haveFinished) {
				if (this.hideSplash) {
					activity.onLanguageSelected();
				}
				
				activity.onConfigurationChanged();
				closePopup();
				
				if (!activity.isFirstView ) {
					
					ForParentSliderFragment forParentSlider = new ForParentSliderFragment();
					getActivity().getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_base, forParentSlider).show(forParentSlider).addToBackStack(null).commitAllowingStateLoss();
				}
			}
			else if(!this.haveError) {
				activity.showSelectLanguage();
			}
		}
		
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
		Tracker tracker = ((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker();
		tracker.setScreenName("Ver-Descarga-Idioma-" + this.languageCode);
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		// Paired with removal in onStop, so progress callbacks reach this popup only between start
		// and stop.
		LevelDownloadManager.getInstance(getActivity()).addLanguageListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LevelDownloadManager.getInstance(getActivity()).removeLanguageListener(this);
	}
	
	@Override
	public String getLevelName() {
		return this.languageCode;
	}
	
	@Override
	public void onProgressChange(int progress) {
		// Values below 100 show as a percentage, e.g. 57 gives "57%". At 100 or more the bar is
		// pinned at 100 and the decompress text is shown instead.
		if (progress < 100) {
			this.progress.setProgress(progress);
			this.progressText.setText(progress + "%");
		}
		else {
			this.progress.setProgress(100);
			this.progressText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.download_decompress));
		}
	}
	
	@Override
	public void onError(ErrorPopup.ErrorTypes type) {
		// Only the first error is handled. It closes this popup through onClick(null), which logs
		// no cancel event, and then adds an ErrorPopup carrying the error type and hideSplash.
		if (!this.haveError) {
			this.haveError = true;
			ErrorPopup popup = new ErrorPopup();
			Bundle args = new Bundle();
			args.putSerializable("errorType", type);
			args.putSerializable("hideSplash", true);
			popup.setArguments(args);
			this.onClick(null);
			getActivity().getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_base, popup).show(popup).addToBackStack(null).commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onDownloadFinished() {
		// Set before the close below so that onDetach takes the finished branch.
		haveFinished = true;
		
		this.progress.setProgressDrawable(getResources().getDrawable(R.drawable.download_progress_complete));
		this.progressText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.download_completed));
		Tracker tracker = ((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("Descarga-Idioma").setAction("Descarga-Completa").setLabel(this.languageCode).setValue(0).build());
		
		// Closes through the same null-view path as errors; the follow-up work happens in
		// onDetach.
		this.onClick(null);
	}
}
