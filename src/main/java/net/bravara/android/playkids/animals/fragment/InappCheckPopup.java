/*
 * Shows an in-app check popup with a localized title and sends an "Inapp-Check" screen view to
 * analytics each time it starts. The animal header from PopupFragment is moved down so it overlaps
 * the inflated view's top padding.
 */
package net.bravara.android.playkids.animals.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.LanguageManager;

public class InappCheckPopup extends PopupFragment
{
	protected void setView(LayoutInflater inflater, FrameLayout container)
	{
		View view = inflater.inflate(R.layout.inapp_check_fragment, container, false);
		container.addView(view);
		((TextView)view.findViewById(R.id.title)).setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.inapp_check_title));
		
		// animalHeader's params must be RelativeLayout params or the cast fails. setMargins clears
		// left, top and right, and sets the bottom to the old bottom minus the view's top padding,
		// e.g. 40 - 12 = 28 pixels.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)animalHeader.getLayoutParams();
		params.setMargins(0, 0, 0, params.bottomMargin - view.getPaddingTop());
		animalHeader.setLayoutParams(params);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Tracker tracker = ((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker();
		tracker.setScreenName("Inapp-Check");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
