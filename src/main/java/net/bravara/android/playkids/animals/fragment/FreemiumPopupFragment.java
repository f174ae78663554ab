/*
 * Shows the freemium offer as a popup built on PremiumPackageFragment. It fills a layout with
 * localized title, description, action and second-price texts. It then shows the price_2 line in
 * place of the price line. The action button pops the top entry of the activity's fragment back
 * stack.
 */
package net.bravara.android.playkids.animals.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.CloudyTextView;

public class FreemiumPopupFragment extends PremiumPackageFragment
{
	public static final String SECURE_MODE = "secure_mode";

	/**
	 * The view is inflated unattached so that every text and listener is set before the final
	 * addView puts it into the popup's container.
	 */
	protected void setView(LayoutInflater inflater, FrameLayout container)
	{
		View view = inflater.inflate(R.layout.freemium_popup_fragment, container, false);
		
		LanguageManager lm = LanguageManager.getInstance(this.getActivity());
		
		((BorderedTextView) view.findViewById(R.id.title)).setText(lm.getLocalizedResource(R.string.freemium_title));
		((BorderedTextView) view.findViewById(R.id.description)).setText(lm.getLocalizedResource(R.string.freemium_text));
		
		CloudyTextView buyAll = ((CloudyTextView) view.findViewById(R.id.buy_all));
		buyAll.setText(lm.getLocalizedResource(R.string.freemium_action));
		// The listener keeps the activity it was given here, so getActivity() must already return
		// a MainActivity when setView runs, or this cast fails.
		buyAll.setOnClickListener(new OnAnimalClick((MainActivity)getActivity()));
		
		((BorderedTextView) view.findViewById(R.id.price_2)).setText(lm.getLocalizedResource(R.string.freemium_text_2));

		// The layout's own price line is hidden, and price_2, filled above with the second
		// freemium text, is shown in its place.
		view.findViewById(R.id.price).setVisibility(View.GONE);
		view.findViewById(R.id.price_2).setVisibility(View.VISIBLE);
		
		view.requestLayout();

		container.addView(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Holds the MainActivity passed at construction; a tap only pops the top back stack entry.
	 */
	private static class OnAnimalClick implements View.OnClickListener
	{
		private MainActivity activity;
		
		public OnAnimalClick(MainActivity activity)
		{
			this.activity = activity;
		}
		
		public void onClick(View v)
		{
			this.activity.getSupportFragmentManager().popBackStack();
		}
	}
}
