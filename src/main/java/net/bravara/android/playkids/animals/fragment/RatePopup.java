/*
 * Asks the user to rate the app, with rate, no and later buttons whose actions come from the
 * caller through the AppRater.AppRaterPopup setters. Those listeners and the host activity must be
 * set before show, since setView reads the listener fields only when the view is built and show
 * and dismiss use the stored activity. The fragment is added over R.id.layout_main_menu_base on
 * the back stack, and it logs a screen view when started.
 */
package net.bravara.android.playkids.animals.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.AppRater;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;

public class RatePopup extends PopupFragment implements AppRater.AppRaterPopup {
	private FragmentActivity activity;
	/**
	 * Setting these after the view is built leaves the buttons with the old listeners.
	 */
	private View.OnClickListener rate, cancel, skip;
	
	@Override
	protected void setView(LayoutInflater inflater, FrameLayout container) {
		View view = inflater.inflate(R.layout.rate_fragment, container, false);
		
		// Button and title texts come from the language manager, so they follow the app's chosen
		// language and not the system locale.
		LanguageManager manager = LanguageManager.getInstance(getActivity());
		
		BorderedTextView rateButton = (BorderedTextView) view.findViewById(R.id.yes);
		rateButton.setOnClickListener(rate);
		CharSequence resource = manager.getLocalizedResource(R.string.rate_yes);
		rateButton.setText(resource);
		BorderedTextView cancelButton = (BorderedTextView) view.findViewById(R.id.no);
		cancelButton.setOnClickListener(cancel);
		resource = manager.getLocalizedResource(R.string.rate_no);
		cancelButton.setText(resource);
		BorderedTextView rateLaterButton = (BorderedTextView) view.findViewById(R.id.later);
		rateLaterButton.setOnClickListener(skip);
		resource = manager.getLocalizedResource(R.string.rate_later);
		rateLaterButton.setText(resource);
		
		BorderedTextView title = (BorderedTextView) view.findViewById(R.id.title);
		resource = manager.getLocalizedResource(R.string.rate_title);
		title.setText(resource);
		
		container.addView(view);
		animalHeader.setImageResource(R.drawable.animal_header_rate);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
		// The header's bottom margin shrinks by the content's top padding, pulling the content up
		// under it. Example: bottomMargin 10 and padding 24 gives -14.
		params.setMargins(0, 0, 0, params.bottomMargin - view.getPaddingTop());
		animalHeader.setLayoutParams(params);
	}
	
	@Override
	public void onStart() {
		super.onStart();

	    Tracker tracker = ((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker();
	    tracker.setScreenName("Rate Calificacion");
	    // Each start, including a return from the background, sends one analytics screen view.
	    tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	public void setActivity(FragmentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void setCancelListener(View.OnClickListener listener) {
		this.cancel = listener;
	}

	@Override
	public void setRateListener(View.OnClickListener listener) {
		this.rate = listener;
	}

	@Override
	public void setRateLaterListener(View.OnClickListener listener) {
		this.skip = listener;
	}

	@Override
	public void onClick(View v) {
		// Any click given to this fragment runs the later listener instead of the base close, so
		// skip must be set before any click can arrive.
		skip.onClick(v);
	}

	@Override
	public void show() {
		// commitAllowingStateLoss lets the popup be added even after the activity's state is
		// saved.
		activity.getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_base, this).show(this).addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	public void dismiss() {
		// Finishes the host activity first, then pops this popup off its back stack.
		activity.finish();
		activity.getSupportFragmentManager().popBackStack();
	}
}
