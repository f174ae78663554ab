/*
 * Builds the popup that offers the all-levels pack. setView inflates the layout into the base
 * frame supplied by PopupFragment, fills the pack item from PurchasesManager and sets localized
 * level labels. onStart logs a screen view and then, once layout has run, moves the ice and birds
 * labels so they sit on either side of their container's horizontal centre. Tapping the pack
 * replaces this popup with the adult gate and passes it the pipe-joined list of every level name
 * under SELECTED_LEVEL.
 */
package net.bravara.android.playkids.animals.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.BuyAnimalComponent;
import net.bravara.android.playkids.animals.view.BuyAnimalItem;

public class BuyPackAllPopupFragment extends PopupFragment {
	/**
	 * Argument key under which the click handler passes the level name to the adult gate fragment.
	 */
	public static final String SELECTED_LEVEL = "levelToShow";
	/**
	 * These three views are kept as fields because onStart repositions them after layout;
	 * textContainer is the ice label's parent, and its width gives the centre line.
	 */
	private TextView ice;
	private TextView birds;
	private RelativeLayout textContainer;

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout menuBase) {
		View v = inflater.inflate(R.layout.buy_pack_all_fragment, menuBase,
				false);

		PurchasesManager pManager = PurchasesManager.getInstance(getActivity());
		BuyAnimalComponent.AnimalItem pack = pManager.getPackAll();

		BuyAnimalItem buyPackAll = (BuyAnimalItem) v
				.findViewById(R.id.buy_pack_all);

		// Resets the item's views before the pack's picture, description and price are set on it.
		buyPackAll.clearViews();
		buyPackAll.setAnimalPicture(pack.animalImage);
		buyPackAll.setPrimaryDescription(pack.firstLineDescription);
		String price = pack.getPrice(getActivity());
		// Only a non-empty price is shown; an empty string leaves setPrice uncalled.
		if (!"".equals(price))
			buyPackAll.setPrice(price);

		buyPackAll.showBuy();
		// The level string lists all eight levels joined with '|'. DownloadingProgress.onClick
		// treats a name containing '|' as a zoo item rather than a museum item.
		buyPackAll.setOnClickListener(new OnAnimalClick(
				"level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea",
				getActivity()));
		buyPackAll.setVisibility(View.VISIBLE);

		buyPackAll.bigPackFix();

		// The view is added only after the pack item is filled; the label lookups below run on the
		// same inflated view.
		menuBase.addView(v);

		LanguageManager lanMan = LanguageManager.getInstance(getActivity());

		// set texts
		BorderedTextView titleView = (BorderedTextView) v
				.findViewById(R.id.title);
		titleView.setText(lanMan
				.getLocalizedResource(R.string.buy_pack_all_first));

		TextView forestTextView = (TextView) v.findViewById(R.id.item_forest);
		forestTextView.setText(lanMan
				.getLocalizedResource(R.string.menu_forest));

		birds = (TextView) v.findViewById(R.id.item_birds);
		birds.setText(lanMan.getLocalizedResource(R.string.menu_birds));

		ice = (TextView) v.findViewById(R.id.item_ice);
		ice.setText(lanMan.getLocalizedResource(R.string.menu_ice));
		// The ice label's parent is saved so onStart can read its width once it has been measured.
		textContainer = (RelativeLayout) ice.getParent();

		TextView insectsTextView = (TextView) v.findViewById(R.id.item_insects);
		insectsTextView.setText(lanMan
				.getLocalizedResource(R.string.menu_insects));

		RelativeLayout.LayoutParams layoutParams = 
	    		(RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
        // Raises the header image by the popup's top padding by shrinking its bottom margin, so a
        // bottom margin of 30 with a top padding of 12 becomes 18. Left, top and right margins are
        // reset to 0.
        layoutParams.setMargins(0, 0, 0, layoutParams.bottomMargin - v.getPaddingTop());
        animalHeader.setLayoutParams(layoutParams);
	}

	@Override
	public void onStart() {
		super.onStart();

		Tracker t = ((PlayKidsAnimalsApp) getActivity().getApplication())
				.getTracker();
		t.setScreenName("Popup-Compra-Mega-Pack");
		t.send(new HitBuilders.AppViewBuilder().build());
		// getHandler returns null while the view is not attached to a window, and then the
		// repositioning is skipped. Posting queues the work behind the pending layout pass so the
		// widths are measured values rather than 0.
		Handler handler = textContainer.getHandler();
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					// get middle point of the widget
					int centerX = textContainer.getWidth() / 2;

					// set ice margin
					RelativeLayout.LayoutParams iceLayout = (RelativeLayout.LayoutParams) ice
							.getLayoutParams();
					int baseTopMargin = iceLayout.topMargin;
					// Puts the right edge of ice on the centre line: with a container 400 wide and
					// ice 120 wide, the left margin becomes 200 - 120 = 80.
					iceLayout.setMargins(centerX - ice.getWidth(),
							iceLayout.topMargin, iceLayout.rightMargin,
							iceLayout.bottomMargin);
					ice.setLayoutParams(iceLayout);

					// set birds margin (right side)
					RelativeLayout.LayoutParams birdsLayout = (RelativeLayout.LayoutParams) birds
							.getLayoutParams();
					// Mirrors the ice case on the other side by setting the right margin to the
					// centre minus the birds label's width.
					birdsLayout.setMargins(birdsLayout.leftMargin,
							birdsLayout.topMargin, centerX - birds.getWidth(),
							birdsLayout.bottomMargin);
					birds.setLayoutParams(birdsLayout);
				}
			});
	}

	/**
	 * Click handler that opens the adult gate for one level name; it holds the activity so it can
	 * reach the fragment manager.
	 */
	private static class OnAnimalClick implements View.OnClickListener {
		private String levelName;
		private FragmentActivity activity;

		public OnAnimalClick(String levelName, FragmentActivity activity) {
			this.levelName = levelName;
			this.activity = activity;
		}

		public void onClick(View v) {
			NewAdultGatePopupFragment adultGate = new NewAdultGatePopupFragment();
			Bundle bundle = new Bundle();
			bundle.putString(SELECTED_LEVEL, levelName);
			adultGate.setArguments(bundle);

			// Pops this popup's back-stack entry first so the gate takes its place instead of
			// stacking above it. commitAllowingStateLoss lets the commit go through even after the
			// activity has saved its state.
			activity.getSupportFragmentManager().popBackStack();

			activity.getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.layout_main_menu_base, adultGate)
					.show(adultGate).addToBackStack(null)
					.commitAllowingStateLoss();
		}
	}
}
