/*
 * Builds the shop popup that sells one bundle of all eight levels: it fills a layout with
 * localized texts, the bundle price and a buy button, and sends an analytics screen hit each time
 * it starts. Clicks on the buy button go to OnAnimalClick, which does nothing for full-premium
 * users. Otherwise it opens the bundle when it is already unlocked, shows an adult gate outside
 * secure mode, or starts the purchase directly in secure mode. AnimalItemList and
 * AnimalItemViewHolder render shop rows that show either a play button or purchase buttons, and
 * they re-anchor each row's description next to whichever is visible.
 */
package net.bravara.android.playkids.animals.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.BuyAnimalComponent;
import net.bravara.android.playkids.animals.view.CloudyTextView;

public class BuyAnimalShopPopupFragment extends PremiumPackageFragment {

	/**
	 * Argument key read in setView with a default of false; when true, a click on a locked bundle
	 * calls the activity's purchase method directly instead of showing the adult gate.
	 */
	public static final String SECURE_MODE = "secure_mode";

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		// Inflated with attachToRoot false so the layout params come from base, then attached by
		// hand with addView below.
		final View v = inflater.inflate(R.layout.buy_animal_shop_fragment, base, false);

		final CloudyTextView buy = (CloudyTextView) v.findViewById(R.id.buy_all);
		// getArguments() must be non-null and the host activity must be a MainActivity, or this
		// line throws; the listener keeps that activity for its whole lifetime.
		buy.setOnClickListener(new OnAnimalClick((MainActivity) getActivity(), getArguments().getBoolean(
				SECURE_MODE, false)));
		base.addView(v);

		LanguageManager languageManager = LanguageManager.getInstance(getActivity());

		BorderedTextView title = (BorderedTextView) v.findViewById(R.id.title);
		title.setText(languageManager.getLocalizedResource(R.string.premium_package));

		BorderedTextView description = (BorderedTextView) v.findViewById(R.id.description);
		description.setText(languageManager.getLocalizedResource(R.string.download_premium_package));

		// Same id as the button found above, so the text and colour set here land on the clickable
		// view.
		CloudyTextView buyAll = (CloudyTextView) v.findViewById(R.id.buy_all);
		buyAll.setText(languageManager.getLocalizedResource(R.string.buy_popup_text));

		// Full-premium users see the button in the locked colour, and OnAnimalClick ignores their
		// clicks.
		if (PurchasesManager.getInstance(getActivity()).userIsFullPremium()) {
			buyAll.setTextColor(getResources().getColor(R.color.locked_buy));
		}

		// The pipe-joined key of all eight levels identifies the bundle as one item; OnAnimalClick
		// uses the identical string for the unlock check, the menu item, the gate argument and the
		// purchase, so all copies must stay equal.
		String listPrices = PurchasesManager.getInstance(getActivity()).getPriceForItem(
				"level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea");
		CloudyTextView price = (CloudyTextView) v.findViewById(R.id.price);
		price.setText(listPrices);

		// Only one price is shown for the bundle, so the second price slot is removed from the
		// layout.
		View price2 = v.findViewById(R.id.price_2);
		price2.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Requires the Application to be PlayKidsAnimalsApp; because this runs in onStart, a
		// screen hit is sent every time the popup becomes visible again.
		Tracker t = ((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker();
		t.setScreenName("Tienda");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * ADAPTER
	 */

	private static class AnimalItemList extends ArrayAdapter<BuyAnimalComponent.AnimalItem> {

		private LayoutInflater inflater;
		private LanguageManager manager;

		/**
		 * Passes resource 0 to the superclass because getView inflates buy_shop_item itself and
		 * never uses the default row view.
		 */
		public AnimalItemList(Context context) {
			super(context, 0);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			manager = LanguageManager.getInstance(getContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AnimalItemViewHolder holder = null;

			// A recycled view is reused only if its tag is this holder; otherwise a fresh row is
			// inflated and its fixed localized labels are set once here.
			if (convertView == null || !(convertView.getTag() instanceof AnimalItemViewHolder)) {
				convertView = inflater.inflate(R.layout.buy_shop_item, parent, false);
				holder = new AnimalItemViewHolder(convertView);
				convertView.setTag(holder);

				TextView playNow = (TextView) convertView.findViewById(R.id.play_now);
				playNow.setText(manager.getLocalizedResource(R.string.shop_play_now));
				TextView buy = (TextView) convertView.findViewById(R.id.buy);
				buy.setText(manager.getLocalizedResource(R.string.buy_popup_text));
			} else {
				holder = (AnimalItemViewHolder) convertView.getTag();
				holder.secondaryDescription.setVisibility(View.VISIBLE);
			}

			BuyAnimalComponent.AnimalItem item = getItem(position);

			boolean userHasItem =
					PurchasesManager.getInstance(getContext()).isLevelHabilited(item.levelName);
			// Both branches hide the discount group, so showDiscount must run after them for the
			// bundle row to keep it visible.
			if (userHasItem) {
				holder.showPlayNow();
			} else {
				holder.showPurchaseButton();
			}

			// The all-levels bundle row is recognised by its small image resource rather than by
			// its level name.
			if (R.drawable.buy_pack_all_small == item.animalImageSmall)
				holder.showDiscount();

			holder.image.setImageResource(item.animalImageSmall);
			holder.primaryDescription
					.setText(manager.getLocalizedResource(item.firstLineDescription));

			// Reset because a recycled row may still have this view hidden from an item without a
			// second line; a value of 0 means no second line.
			holder.secondaryDescription.setVisibility(View.VISIBLE);
			if (item.secondLineDescription != 0) {
				holder.secondaryDescription.setText(manager.getLocalizedResource(
						item.secondLineDescription));
			} else {
				holder.secondaryDescription.setVisibility(View.GONE);
			}

			holder.price.setText(item.getPrice(getContext()));

			RelativeLayout.LayoutParams params =
					(RelativeLayout.LayoutParams) holder.descriptionContainer.getLayoutParams();
			// addRule with LEFT_OF replaces any earlier LEFT_OF anchor, so this final choice
			// overrides the anchors set by showPurchaseButton and showDiscount: play_now for owned
			// rows, group_discount for all others.
			if (userHasItem) {
				// position next to play
				params.addRule(RelativeLayout.LEFT_OF, R.id.play_now);
			} else {
				// position before the buy info
				params.addRule(RelativeLayout.LEFT_OF, R.id.group_discount);
			}
			holder.descriptionContainer.setLayoutParams(params);

			return convertView;
		}
	}

	/**
	 * LIST HOLDER
	 */

	private static class AnimalItemViewHolder {
		private View descriptionContainer;
		private TextView primaryDescription;
		private TextView secondaryDescription;
		private TextView price;
		private ImageView image;
		private View playNow;
		private View buttonBackground;
		private View buttonsContainer;
		private View discount;

		/**
		 * Looks up every child view once so that getView can update recycled rows without repeated
		 * findViewById calls.
		 */
		private AnimalItemViewHolder(View container) {
			this.descriptionContainer = container.findViewById(R.id.description);
			this.primaryDescription = (TextView) container.findViewById(R.id.description_primary);
			this.secondaryDescription =
					(TextView) container.findViewById(R.id.description_secondary);
			this.price = (TextView) container.findViewById(R.id.price);
			this.image = (ImageView) container.findViewById(R.id.item_icon);
			this.playNow = container.findViewById(R.id.play_now);
			this.buttonBackground = container.findViewById(R.id.buttons_decoration);
			this.buttonsContainer = container.findViewById(R.id.buttons_container);
			this.discount = container.findViewById(R.id.group_discount);
		}

		public void showPlayNow() {
			playNow.setVisibility(View.VISIBLE);
			buttonBackground.setVisibility(View.GONE);
			buttonsContainer.setVisibility(View.GONE);
			discount.setVisibility(View.GONE);
		}

		public void showPurchaseButton() {
			playNow.setVisibility(View.GONE);
			buttonBackground.setVisibility(View.VISIBLE);
			buttonsContainer.setVisibility(View.VISIBLE);
			discount.setVisibility(View.GONE);

			RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams) descriptionContainer.getLayoutParams();
			// Anchors the description to the left of the purchase buttons; getView later
			// overwrites this anchor.
			layoutParams.addRule(RelativeLayout.LEFT_OF, buttonsContainer.getId());
			descriptionContainer.setLayoutParams(layoutParams);
		}

		public void showDiscount() {
			discount.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams) descriptionContainer.getLayoutParams();
			layoutParams.addRule(RelativeLayout.LEFT_OF, discount.getId());
			descriptionContainer.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Click handler for the bundle buy button; secureMode comes from the SECURE_MODE argument.
	 */
	private static class OnAnimalClick implements View.OnClickListener {
		private MainActivity activity;
		private boolean secureMode;

		public OnAnimalClick(MainActivity activity, boolean secureMode) {
			this.activity = activity;
			this.secureMode = secureMode;
		}

		@Override
		public void onClick(View view) {
			// The whole body is skipped for full-premium users, so for them a click has no effect.
			if (!PurchasesManager.getInstance(activity).userIsFullPremium()) {
				if (PurchasesManager.getInstance(activity).isLevelHabilited(
						"level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea")) {
					MenuListFragment.MenuItem item = new MenuListFragment.MenuItem();
					// The menu item carries level -1 together with the bundle key as its level
					// name when it is handed to the activity.
					item.level = -1;
					item.levelName =
							"level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea";

					// Removes the shop popup from the back stack before the activity opens the
					// bundle.
					activity.getSupportFragmentManager().popBackStack();
					activity.onMuseumItemSelected(item);

					Tracker t = ((PlayKidsAnimalsApp) activity.getApplication()).getTracker();
					t.send(new HitBuilders.EventBuilder().setCategory("Tienda").setAction("Jugar").setValue(0).build());
				} else {
					if (!secureMode) {
						NewAdultGatePopupFragment fragment = new NewAdultGatePopupFragment();

						Bundle args = new Bundle();
						args.putString("levelToShow",
								"level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea");
						fragment.setArguments(args);

						// Pops the popup, then adds the adult gate to layout_main_menu_base on the
						// back stack so that Back closes it; commitAllowingStateLoss lets the
						// commit go ahead even after the activity state has been saved.
						activity.getSupportFragmentManager().popBackStack();
						activity.getSupportFragmentManager().beginTransaction()
								.add(R.id.layout_main_menu_base, fragment)
								.show(fragment)
								.addToBackStack(null)
								.commitAllowingStateLoss();

						Tracker t = ((PlayKidsAnimalsApp) activity.getApplication()).getTracker();
						t.send(new HitBuilders.EventBuilder().setCategory("Tienda").setAction("Comprar-" + "Todos").setValue(0).build());
					} else {
						// In secure mode the purchase flow starts at once with the bundle key, and
						// the gate is not shown.
						if (activity != null) {
							activity.onNewPuchase(
									"level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea");
						}
					}
				}
			}
		}
	}
}
