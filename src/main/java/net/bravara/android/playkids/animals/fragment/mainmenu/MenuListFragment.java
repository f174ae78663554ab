package net.bravara.android.playkids.animals.fragment.mainmenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.view.SliderButton;
import net.bravara.android.playkids.animals.view.TouchHighlightImageButton;

/**
 * One page of the main menu: the world's header, its item buttons and the two slider buttons.
 * Item taps go to the parent MenuSliderFragment, slider taps go out as the CLICK broadcast. The
 * page is transparent, the parent shows the background behind it.
 */
public class MenuListFragment extends Fragment {

	private static final String CLICK = "net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment.CLICK";

	/** Alpha of an item that cannot be opened yet. */
	private static final float LOCKED_ALPHA = 0.4f;
	private static final long ANIMATION_DURATION = 300;

	//region MEMBERS
	private OnMenuItemSelectionListener mCallback;
	private ImageView header;
	private SliderButton leftSlider;
	private SliderButton rightSlider;
	private List<MenuItem> items;
	private List<TouchHighlightImageButton> buttons = new ArrayList<>();
	private boolean firstTimePending;
	private boolean lockPending;
	//endregion

	//region LIFECYCLE
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// MenuSliderFragment is the listener: it drops the taps while an item is highlighted.
		mCallback = (OnMenuItemSelectionListener) getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.menu_list_fragment, container, false);
		Bundle args = getArguments();

		header = (ImageView) layout.findViewById(R.id.menu_list_header);
		header.setImageResource(args.getInt("animalHeaderDrawable"));

		items = args.getParcelableArrayList("menuItems");
		LinearLayout itemsLayout = (LinearLayout) layout.findViewById(R.id.menu_list_items);
		buttons.clear();
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		for (final MenuItem item : items) {
			TouchHighlightImageButton button = new TouchHighlightImageButton(getActivity());
			button.setImageResource(item.buttonDrawable);
			button.setContentDescription(lm.getLocalizedResource(item.levelRes));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(item);
				}
			});
			itemsLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			buttons.add(button);
		}
		updateLocks();

		leftSlider = setUpSlider(layout, R.id.menu_list_left_slider, (MenuSliderFragment.Slider) args.getSerializable("leftSlider"));
		rightSlider = setUpSlider(layout, R.id.menu_list_right_slider, (MenuSliderFragment.Slider) args.getSerializable("rightSlider"));

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both may have been asked for before this page had a view.
		if (firstTimePending) {
			animateFirstTime();
		}
		if (lockPending) {
			animateLock();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		buttons.clear();
		header = null;
		leftSlider = null;
		rightSlider = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}
	//endregion

	//region FUNCTIONALITY METHODS
	private SliderButton setUpSlider(View layout, int id, final MenuSliderFragment.Slider slider) {
		SliderButton button = (SliderButton) layout.findViewById(id);
		if (slider == null) {
			button.setVisibility(View.GONE);
			return null;
		}
		button.changeSlide(slider);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CLICK);
				intent.putExtra("changeToSlider", slider);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		});
		return button;
	}

	/**
	 * A quiz or memory game still waiting for its museum goes to the locked callback, a premium
	 * world not bought to the premium one, anything else opens its game.
	 */
	private void onItemClick(MenuItem item) {
		if (mCallback == null) {
			return;
		}
		if (item.isProgressionLocked(getActivity())) {
			mCallback.onLockedItemSelected();
		} else if (item.isPremiumLocked(getActivity())) {
			mCallback.onPremiumLockedItemSelected(item);
		} else if (item.isTrivia) {
			mCallback.onZooItemSelected(item);
		} else if (item.isMemotest) {
			mCallback.onMemotestItemSelected(item);
		} else {
			mCallback.onMuseumItemSelected(item);
		}
	}

	/** Shows the items that cannot be opened yet faded. */
	private void updateLocks() {
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).setAlpha(items.get(i).isLocked(getActivity()) ? LOCKED_ALPHA : 1f);
		}
	}

	/**
	 * The item to play first: the world's museum, whose views unlock its quiz and memory game.
	 */
	public View getCurrentLevelItem() {
		for (int i = 0; i < buttons.size(); i++) {
			if (!items.get(i).isTrivia && !items.get(i).isMemotest) {
				return buttons.get(i);
			}
		}
		return buttons.isEmpty() ? new TouchHighlightImageButton(getActivity()) : buttons.get(0);
	}

	/**
	 * Position of getCurrentLevelItem() inside the parent menu's view.
	 */
	public Point getCurrentLevelPosition() {
		int[] item = new int[2];
		int[] menu = new int[2];
		getCurrentLevelItem().getLocationInWindow(item);
		getParentFragment().getView().getLocationInWindow(menu);
		return new Point(item[0] - menu[0], item[1] - menu[1]);
	}

	public void reloadResources() {
		if (getView() == null) {
			return;
		}
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).setContentDescription(lm.getLocalizedResource(items.get(i).levelRes));
		}
		if (leftSlider != null) {
			leftSlider.reloadResources();
		}
		if (rightSlider != null) {
			rightSlider.reloadResources();
		}
	}

	/** Dims everything on the page but the given item. */
	public void highlightItem(View item) {
		for (TouchHighlightImageButton button : buttons) {
			if (button != item) {
				button.dim();
			}
		}
		header.setColorFilter(getResources().getColor(R.color.popup_window_overlay));
		if (leftSlider != null) {
			leftSlider.dim();
		}
		if (rightSlider != null) {
			rightSlider.dim();
		}
	}

	public void removeHighlight() {
		if (getView() == null) {
			return;
		}
		for (TouchHighlightImageButton button : buttons) {
			button.removeDim();
		}
		header.clearColorFilter();
		if (leftSlider != null) {
			leftSlider.removeDim();
		}
		if (rightSlider != null) {
			rightSlider.removeDim();
		}
	}

	public void newPurchasedItem() {
		if (getView() != null) {
			updateLocks();
		}
	}
	//endregion

	//region ANIMATIONS
	public void animateHeader() {
		if (header != null) {
			header.setAlpha(0f);
			header.setScaleX(0.5f);
			header.setScaleY(0.5f);
			header.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION);
		}
	}

	/**
	 * The first menu display: the header, then the items one after another. The parent is told
	 * when the last item is in, and MainActivity then opens the startup tutorial: a page of three
	 * items is in after 1.2 s, before the parent's more-games banner has faded in (1.6 s), whose
	 * end offers the freemium popup only while no tutorial is open. Asked before the page has a
	 * view, it waits for onViewCreated.
	 */
	public void animateFirstTime() {
		firstTimePending = getView() == null;
		if (firstTimePending) {
			return;
		}
		animateHeader();
		for (int i = 0; i < buttons.size(); i++) {
			View button = buttons.get(i);
			button.setScaleX(0f);
			button.setScaleY(0f);
			button.animate().scaleX(1f).scaleY(1f).setStartDelay(ANIMATION_DURATION * (i + 1)).setDuration(ANIMATION_DURATION);
		}
		// The end action goes with the animation just set up on the last view.
		View last = buttons.isEmpty() ? header : buttons.get(buttons.size() - 1);
		last.animate().withEndAction(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onAnimationEnd();
				}
			}
		});
	}

	/**
	 * The page's quiz and memory game, unlocked by its museum, come out of their lock: from faded
	 * and large to their place. The parent asks it for the current page only, after an unlock, and
	 * may ask before the page has a view (it then waits for onViewCreated) and after
	 * PurchasesManager.onAnimationShown() has cleared the last unlocked level.
	 */
	public void animateLock() {
		lockPending = getView() == null;
		if (lockPending) {
			return;
		}
		int defaultLevel = LevelManager.getInstance(getActivity()).getDefaultLevel();
		for (int i = 0; i < buttons.size(); i++) {
			if (items.get(i).level > defaultLevel && !items.get(i).isLocked(getActivity())) {
				View button = buttons.get(i);
				button.setAlpha(LOCKED_ALPHA);
				button.setScaleX(1.5f);
				button.setScaleY(1.5f);
				// The start delay of animateFirstTime stays on the view's animator, so it is reset.
				button.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(ANIMATION_DURATION * 2);
			}
		}
	}
	//endregion

	//region MENU ITEM
	/**
	 * One button of a menu page and the level it opens. level is the unlock number (1 to 4 for
	 * the free worlds' museums, 9 to 12 for their quiz and memory game, -1 for the rest).
	 */
	public static class MenuItem implements Parcelable {
		public int buttonDrawable;
		public int level;
		public int levelRes;
		public boolean isPremium;
		public boolean isTrivia;
		public boolean isMemotest;
		public String levelName;

		public MenuItem() {
		}

		private MenuItem(Parcel in) {
			buttonDrawable = in.readInt();
			level = in.readInt();
			levelRes = in.readInt();
			isPremium = in.readInt() != 0;
			isTrivia = in.readInt() != 0;
			isMemotest = in.readInt() != 0;
			levelName = in.readString();
		}

		/**
		 * Whether the item cannot be opened yet, through the unlock progression or for lack of a
		 * purchase.
		 */
		public boolean isLocked(Context context) {
			return isProgressionLocked(context) || isPremiumLocked(context);
		}

		/**
		 * A free world's quiz or memory game (levels above the default level) is locked until its
		 * museum was viewed, unless the world was bought.
		 */
		boolean isProgressionLocked(Context context) {
			PurchasesManager pm = PurchasesManager.getInstance(context);
			return level > LevelManager.getInstance(context).getDefaultLevel()
					&& !pm.isLevelUnlocked(level) && !pm.isLevelHabilited(levelName);
		}

		/**
		 * A premium world is locked unless it was bought or its level number was unlocked as free
		 * (MenuSliderFragment.unlockLevels).
		 */
		boolean isPremiumLocked(Context context) {
			PurchasesManager pm = PurchasesManager.getInstance(context);
			return (isPremium || PurchasesManager.premiumStages.contains(levelName))
					&& !pm.isLevelHabilited(levelName)
					&& !pm.isLevelUnlocked(LevelManager.getInstance(context).getLevelNumber(levelName));
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(buttonDrawable);
			dest.writeInt(level);
			dest.writeInt(levelRes);
			dest.writeInt(isPremium ? 1 : 0);
			dest.writeInt(isTrivia ? 1 : 0);
			dest.writeInt(isMemotest ? 1 : 0);
			dest.writeString(levelName);
		}

		public static final Creator<MenuItem> CREATOR = new Creator<MenuItem>() {
			@Override
			public MenuItem createFromParcel(Parcel in) {
				return new MenuItem(in);
			}

			@Override
			public MenuItem[] newArray(int size) {
				return new MenuItem[size];
			}
		};
	}
	//endregion
}
