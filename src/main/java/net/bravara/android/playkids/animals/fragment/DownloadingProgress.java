/*
 * Shows download progress for one level, or for the pipe-joined list of all levels, inside the
 * popup frame. setView builds the views. onActivityCreated reads the level name and sets the
 * matching image and description. onStart logs a screen view and registers with
 * LevelDownloadManager, and onStop removes that registration. The manager then drives
 * onProgressChange, onDownloadFinished or onError. After the download finishes, a tap opens the
 * downloaded content through the host activity.
 */
package net.bravara.android.playkids.animals.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment;
import net.bravara.android.playkids.animals.fragment.mainmenu.OnMenuItemSelectionListener;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LevelDownloadManager;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;

public class DownloadingProgress extends PopupFragment implements
		LevelDownloadManager.AsyncDownloadProgress {
	/**
	 * Argument key holding the level name this popup tracks.
	 */
	public static final String SHOW_LEVEL = "levelToShow";
	/**
	 * Preference key in GeneralPreferences; it stays true until onStart has run once, and it
	 * decides which screen name is logged.
	 */
	public static final String LEVEL_FIRST_TIME_SHOWN = "levelFirstTimeShown";
	private BorderedTextView description;
	private ImageView image;
	private ProgressBar progress;
	private TextView progressText;
	private String levelName;
	/**
	 * Set by onDownloadFinished; until then a tap does only what the base popup's onClick does.
	 */
	private boolean haveFinished;

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout menuBase) {
		View v = inflater.inflate(R.layout.downloading_progress_fragment,
				menuBase, false);

		description = (BorderedTextView) v.findViewById(R.id.description);
		image = (ImageView) v.findViewById(R.id.image);
		progress = (ProgressBar) v.findViewById(R.id.progress);
		progressText = (TextView) v.findViewById(R.id.progress_text);

		// Starts at 0%, because progress only arrives after onStart registers the listener.
		progress.setProgress(0);
		progressText.setText("0%");

		menuBase.addView(v);

		// set texts
		BorderedTextView titleView = (BorderedTextView) v
				.findViewById(R.id.title);
		titleView.setText(LanguageManager.getInstance(getActivity())
				.getLocalizedResource(R.string.download_title));

		RelativeLayout.LayoutParams layoutParams = 
	    		(RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
        // Same header shift as the other popups, raised a further 2 pixels: a bottom margin of 30
        // with a top padding of 12 becomes 16.
        layoutParams.setMargins(0, 0, 0, layoutParams.bottomMargin - 
        		v.getPaddingTop() - 2);
        animalHeader.setLayoutParams(layoutParams);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		haveFinished = false;
		// Uses the image and description fields assigned in setView, so setView has to have run
		// before this point.
		levelName = getArguments().getString(SHOW_LEVEL);

		PurchasesManager pManager = PurchasesManager.getInstance(getActivity());
		image.setImageResource(pManager.getDownloadImage(levelName));
		description.setText(LanguageManager
				.getInstance(getActivity())
				.getLocalizedResource(pManager.getDownloadDescription(levelName)));
	}

	public void onClick(View v) {
		super.onClick(v);
		if (haveFinished) {
			MenuListFragment.MenuItem item = new MenuListFragment.MenuItem();
			item.levelName = levelName;
			item.level = -1;
			// A single level name opens as a museum item, and a name containing '|' (the
			// all-levels pack) opens as a zoo item; level -1 is passed with either.
			if (!levelName.contains("|"))
				((OnMenuItemSelectionListener) getActivity())
						.onMuseumItemSelected(item);
			else
				((OnMenuItemSelectionListener) getActivity())
						.onZooItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity()
				.getApplication();
		Tracker t = app.getTracker();
		String levelHuman = LevelManager.getInstance(getActivity()).getLevelName(levelName);
		SharedPreferences sp = getActivity().getSharedPreferences(
				"GeneralPreferences",
				Context.MODE_PRIVATE);
		// Defaults to true, so only the first run logs the purchase-download screen name and then
		// clears the flag. The key is a single app-wide flag, not one per level.
		boolean isFirstTime = sp.getBoolean(LEVEL_FIRST_TIME_SHOWN, true);
		if (!isFirstTime)
			t.setScreenName("Ver-Descarga-Nivel-"
					+ levelHuman);
		else {
			t.setScreenName("Ver-Descarga-Compra-"
					+ (levelHuman
							.equals("level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea") ? "Todos"
							: levelHuman));
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(LEVEL_FIRST_TIME_SHOWN, false);
			editor.commit();
		}
		t.send(new HitBuilders.AppViewBuilder().build());

		// Registered here and removed in onStop, so callbacks reach the popup only while it is
		// started.
		LevelDownloadManager.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LevelDownloadManager.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public String getLevelName() {
		return levelName;
	}

	@Override
	public void onProgressChange(int progress) {
		// Values below 100 are shown as a percentage. A value of 100 or more pins the bar at 100
		// and shows the decompress text instead of "100%".
		if (progress < 100) {
			this.progress.setProgress(progress);
			progressText.setText(progress + "%");
		} else {
			this.progress.setProgress(100);
			progressText.setText(LanguageManager
					.getInstance(getActivity())
					.getLocalizedResource(R.string.download_decompress));
		}
	}

	@Override
	public void onDownloadFinished() {
		haveFinished = true;
		// Swaps in the completed drawable; haveFinished, set above, makes the next tap open the
		// level.
		this.progress
				.setProgressDrawable(getResources().getDrawable(
						R.drawable.download_progress_complete));
		this.progress.setProgress(100);
		progressText.setText(LanguageManager
				.getInstance(getActivity())
				.getLocalizedResource(R.string.download_completed));

		Tracker t = ((PlayKidsAnimalsApp) getActivity().getApplication())
				.getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("Descarga-Level")
				.setAction("Descarga-Completa").setLabel(levelName).setValue(0)
				.build());
	}

	@Override
	public void onError(ErrorPopup.ErrorTypes error) {
		ErrorPopup popup = new ErrorPopup();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ErrorPopup.ERROR_TYPE, error);
		popup.setArguments(bundle);

		// Pops this popup first so the error popup takes its place on the back stack.
		getActivity().getSupportFragmentManager().popBackStack();

		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.layout_main_menu_base, popup)
				.show(popup)
				.addToBackStack(null).commitAllowingStateLoss();

		Tracker t = ((PlayKidsAnimalsApp) getActivity().getApplication())
				.getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("Descarga-Level")
				.setAction("Descarga-Error").setLabel(levelName).setValue(0)
				.build());
	}
}
