/*
 * Builds the main menu as a horizontal pager of nine themed pages. Each page is a MenuListFragment
 * whose arguments are a Bundle of menu items (three per page, two on the last) plus header and
 * background drawables. onAttach assembles those bundles, onCreateView wires the pager, indicator,
 * wrap-around arrows and top buttons, and onActivityCreated loads the bundles into the adapter, so
 * the pager has no pages before that call. Page callbacks pass through this fragment to the host
 * activity but are dropped while an item is highlighted, and in kids mode premium and more-games
 * taps show a fading notice instead. Local broadcasts carrying a Slider jump to another page; the
 * receiver listens only between onResume and onPause.
 */
package net.bravara.android.playkids.animals.fragment.mainmenu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.FreemiumPopupFragment;
import net.bravara.android.playkids.animals.fragment.NewAdultGatePopupFragment;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.InstalledAppsChecker;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LaunchCounter;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;
import net.bravara.android.playkids.animals.view.CloudyTextView;
import net.bravara.android.playkids.animals.view.CustomViewPager;
import net.bravara.android.playkids.animals.view.HoldButtonView;
import net.bravara.android.playkids.animals.view.MenuBorderedTextView;
import net.bravara.android.playkids.animals.view.TouchHighlightImageButton;

/**
 * Implements OnMenuItemSelectionListener itself so each callback arriving here can be filtered by
 * the highlight and kids-mode state before it reaches the activity held in mCallback.
 */
public class MenuSliderFragment extends Fragment implements ViewPager.OnPageChangeListener, OnMenuItemSelectionListener {

	//region MEMBERS
	private OnMenuItemSelectionListener mCallback;
	/**
	 * Created in onAttach, registered with LocalBroadcastManager in onResume, unregistered in
	 * onPause and dropped in onDetach.
	 */
	private SliderButtonListener receiver;
	/**
	 * One bundle per page, in page order, so a pager position indexes this list directly
	 * (onPageSelected reads the background drawable this way).
	 */
	private List<Bundle> bundles;
	/**
	 * Starts at LevelManager's default level; shouldShowAnimation compares against it so the
	 * unlock animation is not played for the level already treated as current.
	 */
	private int currentTabLevel = 1;
	private SimpleViewPagerIndicator indicator;
	private HoldButtonView shopButton;
	private HoldButtonView parentsButton;
	/**
	 * Created in onCreateView and set to null in onDestroyView, which is why several callbacks
	 * check it before use.
	 */
	private MenuSliderAdapter adapter;
	private CustomViewPager pager;
	private ImageView background;
	private boolean firstStart;
	/**
	 * True from onAttach until the adapter first builds page 0; that page alone gets
	 * animateFirstTime, once per attachment.
	 */
	private boolean firstStartAnimation;
	/**
	 * Overlay colour read in onCreateView and applied to the indicator while an item is
	 * highlighted.
	 */
	private int dimColor;
	private ImageView dim;
	private Runnable onPageChange;
	/**
	 * While true, each forwarding callback in the listener region swallows its event; set by
	 * highlightItem and cleared by removeHighlight.
	 */
	private boolean isHighlighted;
	/**
	 * Pending flag for the lock animation: it stays true until the current page fragment exists
	 * and has played animateLock, and instantiateItem retries it as pages are built.
	 */
	private boolean showLockAnimation;
	/**
	 * Read from GeneralPreferences in onStart and reloadResources; when true, premium and
	 * more-games taps show the kids-mode notice instead of proceeding.
	 */
	private boolean kidsMode;
	private RelativeLayout menuMoreGames;
	private MenuBorderedTextView menuMoreGamesText;
	private CloudyTextView notifTitle;
	private CloudyTextView notifDesc;
	/**
	 * Lives on the fragment instance rather than the view, so a recreated view does not replay the
	 * more-games animation once it has finished.
	 */
	private boolean alreadyAnimatedMoreGames = false;
	/**
	 * True while the kids-mode notice is fading; a second tap in that window jumps to the first
	 * page and hides the notice instead of restarting it.
	 */
	private boolean isDisplayingKidsMode = false;
	/**
	 * While true, showKidsModePopup does nothing; changeSlider and onStop reset it to false.
	 */
	private boolean changingSlides = false;
	/**
	 * Last premium item tapped in kids mode; cleared when the more-games button is tapped in kids
	 * mode and in onDestroyView.
	 */
	private MenuListFragment.MenuItem lastPremiumItemPressed;
	private boolean lastItemPressedIsShop;
	//endregion

	//region INTERFACES
	@Override
	public void onPageScrollStateChanged(int state) {
		// Runs the pending action only once scrolling settles to idle, never in the middle of a
		// drag or fling.
		if (onPageChange != null && state == ViewPager.SCROLL_STATE_IDLE) {
			onPageChange.run();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//do nothing
	}

	@Override
	public void onPageSelected(int position) {
		// adapter is null after onDestroyView, so a late page event is ignored instead of touching
		// released views.
		if (adapter != null) {
			//animar header.
			MenuListFragment page = adapter.getItemIfExists(position);
			if (page != null) {
				page.animateHeader();
			}

			//cambiar fondo.
			if (background != null) {
				// Relies on this list and the adapter's list holding the same bundles in the same
				// order, so position N maps to the Nth background.
				background.setImageResource(bundles.get(position).getInt("backgroundDrawable"));
			}

		}
	}
	//endregion

	//region LISTENERS
	@Override
	public void onMuseumItemSelected(MenuListFragment.MenuItem item) {
		// Ignored while an item is highlighted or after onDetach has cleared mCallback; the same
		// two checks guard each forwarding method in this region.
		if (!isHighlighted && mCallback != null) {
			mCallback.onMuseumItemSelected(item);
		}
	}

	@Override
	public void onZooItemSelected(MenuListFragment.MenuItem item) {
		if (!isHighlighted && mCallback != null) {
			mCallback.onZooItemSelected(item);
		}
	}

	@Override
	public void onAnimationEnd() {
		if (!isHighlighted && mCallback != null) {
			mCallback.onAnimationEnd();
		}
	}

	@Override
	public void onLockedItemSelected() {
		if (!isHighlighted && mCallback != null) {
			mCallback.onLockedItemSelected();
		}
	}

	@Override
	public void onPremiumLockedItemSelected(net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment.MenuItem lastItemPressed) {
		if (!isHighlighted && mCallback != null) {
			// Outside kids mode the activity handles the premium lock; in kids mode the notice is
			// shown, the item is remembered and a Kids-Mode-Bloqueado analytics event labelled
			// Premium is sent.
			if (!kidsMode) {
				mCallback.onPremiumLockedItemSelected(lastItemPressed);
			} else {
				showKidsModePopup();
				lastPremiumItemPressed = lastItemPressed;
				((PlayKidsAnimalsApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
						.setCategory("Menu")
						.setAction("Kids-Mode-Bloqueado")
						.setLabel("Premium")
						.setValue(0)
						.build());
			}
		}
	}

	@Override
	public void onShopOpen(boolean fromInapp) {
		if (!isHighlighted && mCallback != null) {
			// The incoming fromInapp value is not passed on; the activity always receives false
			// from this path.
			mCallback.onShopOpen(false);
		}
	}

	@Override
	public void onUserBack() {
		if (!isHighlighted && mCallback != null) {
			mCallback.onUserBack();
		}
	}

	@Override
	public void onMemotestItemSelected(MenuListFragment.MenuItem item) {
		if (!isHighlighted && mCallback != null) {
			mCallback.onMemotestItemSelected(item);
		}
	}
	//endregion

	//region LIFECYCLE EVENTS
	@Override
	public void onAttach(Activity activity) {
		// The two start flags are reset on every attach, so the first-page animation can run once
		// per attachment.
		super.onAttach(activity);
		firstStartAnimation = true;
		firstStart = true;
		try {
			// The host activity must implement OnMenuItemSelectionListener; the failed cast is
			// rethrown with a message naming the activity.
			mCallback = (OnMenuItemSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMenuItemSelectionListener");
		}

		receiver = new MenuSliderFragment.SliderButtonListener();

		currentTabLevel = LevelManager.getInstance(getActivity()).getDefaultLevel();
		// The order of bundles.add calls below fixes the page order: 0 home, 1 farm, 2 jungle, 3
		// sea, 4 forests, 5 birds, 6 ice, 7 dinos, 8 all. Each bundle carries the keys menuItems,
		// animalHeaderDrawable and backgroundDrawable.
		bundles = new ArrayList<>();

		//HOME (nivel 1).
		Bundle homeBundle = new Bundle();
		{
			ArrayList<MenuListFragment.MenuItem> items = new ArrayList<>();

			// On the first four pages the museum item uses the page level (1 to 4) and the trivia
			// and memotest items share that level plus 8 (9 to 12); here home gives 1 and 9.
			MenuListFragment.MenuItem home_home = new MenuListFragment.MenuItem();
			home_home.buttonDrawable = R.drawable.menu_home;
			home_home.level = 1;
			home_home.levelRes = R.string.menu_home;
			home_home.isPremium = false;
			home_home.isTrivia = false;
			home_home.isMemotest = false;
			home_home.levelName = "level_home";
			items.add(home_home);

			MenuListFragment.MenuItem home_trivia = new MenuListFragment.MenuItem();
			home_trivia.buttonDrawable = R.drawable.quiz_home;
			home_trivia.level = 9;
			home_trivia.levelRes = R.string.menu_home;
			home_trivia.isPremium = false;
			home_trivia.isTrivia = true;
			home_trivia.isMemotest = false;
			home_trivia.levelName = "level_home";
			items.add(home_trivia);

			MenuListFragment.MenuItem home_memotest = new MenuListFragment.MenuItem();
			home_memotest.buttonDrawable = R.drawable.memotest_home;
			home_memotest.level = 9;
			home_memotest.levelRes = R.string.menu_home;
			home_memotest.isPremium = false;
			home_memotest.isTrivia = false;
			home_memotest.isMemotest = true;
			home_memotest.levelName = "level_home";
			items.add(home_memotest);

			homeBundle.putParcelableArrayList("menuItems", items);
			homeBundle.putInt("animalHeaderDrawable", R.drawable.menu_header_home);
			homeBundle.putInt("backgroundDrawable", R.drawable.background_menu_home);
			bundles.add(homeBundle);
		}

		//FARM (nivel 2).
		Bundle farm = new Bundle();
		{
			// Same three-item layout as home with levels 2 and 10.
			ArrayList<MenuListFragment.MenuItem> items = new ArrayList<>();

			MenuListFragment.MenuItem farm_museum = new MenuListFragment.MenuItem();
			farm_museum.buttonDrawable = R.drawable.menu_farm;
			farm_museum.level = 2;
			farm_museum.levelRes = R.string.menu_farm;
			farm_museum.isPremium = false;
			farm_museum.isTrivia = false;
			farm_museum.isMemotest = false;
			farm_museum.levelName = "level_farm";
			items.add(farm_museum);

			MenuListFragment.MenuItem farm_trivia = new MenuListFragment.MenuItem();
			farm_trivia.buttonDrawable = R.drawable.quiz_farm;
			farm_trivia.level = 10;
			farm_trivia.levelRes = R.string.menu_farm;
			farm_trivia.isPremium = false;
			farm_trivia.isTrivia = true;
			farm_trivia.isMemotest = false;
			farm_trivia.levelName = "level_farm";
			items.add(farm_trivia);

			MenuListFragment.MenuItem farm_memotest = new MenuListFragment.MenuItem();
			farm_memotest.buttonDrawable = R.drawable.memotest_farm;
			farm_memotest.level = 10;
			farm_memotest.levelRes = R.string.menu_farm;
			farm_memotest.isPremium = false;
			farm_memotest.isTrivia = false;
			farm_memotest.isMemotest = true;
			farm_memotest.levelName = "level_farm";
			items.add(farm_memotest);

			farm.putParcelableArrayList("menuItems", items);
			farm.putInt("animalHeaderDrawable", R.drawable.menu_header_farm);
			farm.putInt("backgroundDrawable", R.drawable.background_menu_farm);
			bundles.add(farm);
		}

		//JUNGLE (nivel 3).
		Bundle jungle = new Bundle();
		{
			// Same three-item layout with levels 3 and 11.
			ArrayList<MenuListFragment.MenuItem> items = new ArrayList<>();

			MenuListFragment.MenuItem jungle_museum = new MenuListFragment.MenuItem();
			jungle_museum.buttonDrawable = R.drawable.menu_jungle;
			jungle_museum.level = 3;
			jungle_museum.levelRes = R.string.menu_jungle;
			jungle_museum.isPremium = false;
			jungle_museum.isTrivia = false;
			jungle_museum.isMemotest = false;
			jungle_museum.levelName = "level_jungle";
			items.add(jungle_museum);

			MenuListFragment.MenuItem jungle_trivia = new MenuListFragment.MenuItem();
			jungle_trivia.buttonDrawable = R.drawable.quiz_jungle;
			jungle_trivia.level = 11;
			jungle_trivia.levelRes = R.string.menu_jungle;
			jungle_trivia.isPremium = false;
			jungle_trivia.isTrivia = true;
			jungle_trivia.isMemotest = false;
			jungle_trivia.levelName = "level_jungle";
			items.add(jungle_trivia);

			MenuListFragment.MenuItem jungle_memotest = new MenuListFragment.MenuItem();
			jungle_memotest.buttonDrawable = R.drawable.memotest_jungle;
			jungle_memotest.level = 11;
			jungle_memotest.levelRes = R.string.menu_jungle;
			jungle_memotest.isPremium = false;
			jungle_memotest.isTrivia = false;
			jungle_memotest.isMemotest = true;
			jungle_memotest.levelName = "level_jungle";
			items.add(jungle_memotest);

			jungle.putParcelableArrayList("menuItems", items);
			jungle.putInt("animalHeaderDrawable", R.drawable.menu_header_jungle);
			jungle.putInt("backgroundDrawable", R.drawable.background_menu_jungle);
			bundles.add(jungle);
		}

		//SEA (nivel 4).
		Bundle sea = new Bundle();
		{
			// Same three-item layout with levels 4 and 12.
			ArrayList<MenuListFragment.MenuItem> items = new ArrayList<>();

			MenuListFragment.MenuItem sea_museum = new MenuListFragment.MenuItem();
			sea_museum.buttonDrawable = R.drawable.menu_sea;
			sea_museum.level = 4;
			sea_museum.levelRes = R.string.menu_sea;
			sea_museum.isPremium = false;
			sea_museum.isTrivia = false;
			sea_museum.isMemotest = false;
			sea_museum.levelName = "level_sea";
			items.add(sea_museum);

			MenuListFragment.MenuItem sea_trivia = new MenuListFragment.MenuItem();
			sea_trivia.buttonDrawable = R.drawable.quiz_sea;
			sea_trivia.level = 12;
			sea_trivia.levelRes = R.string.menu_sea;
			sea_trivia.isPremium = false;
			sea_trivia.isTrivia = true;
			sea_trivia.isMemotest = false;
			sea_trivia.levelName = "level_sea";
			items.add(sea_trivia);

			MenuListFragment.MenuItem sea_memotest = new MenuListFragment.MenuItem();
			sea_memotest.buttonDrawable = R.drawable.memotest_sea;
			sea_memotest.level = 12;
			sea_memotest.levelRes = R.string.menu_sea;
			sea_memotest.isPremium = false;
			sea_memotest.isTrivia = false;
			sea_memotest.isMemotest = true;
			sea_memotest.levelName = "level_sea";
			items.add(sea_memotest);

			sea.putParcelableArrayList("menuItems", items);
			sea.putInt("animalHeaderDrawable", R.drawable.menu_header_sea);
			sea.putInt("backgroundDrawable", R.drawable.background_menu_sea);
			bundles.add(sea);
		}

		//FORESTS (nivel -1).
		Bundle forests = new Bundle();
		{
			// From this page on every item uses level -1 instead of a numbered level.
			ArrayList<MenuListFragment.MenuItem> items = new ArrayList<>();

			MenuListFragment.MenuItem forest_museum = new MenuListFragment.MenuItem();
			forest_museum.buttonDrawable = R.drawable.menu_forest;
			forest_museum.level = -1;
			forest_museum.levelRes = R.string.menu_forest;
			forest_museum.isPremium = false;
			forest_museum.isTrivia = false;
			forest_museum.isMemotest = false;
			forest_museum.levelName = "level_forest";
			items.add(forest_museum);

			MenuListFragment.MenuItem forest_trivia = new MenuListFragment.MenuItem();
			forest_trivia.buttonDrawable = R.drawable.quiz_forest;
			forest_trivia.level = -1;
			forest_trivia.levelRes = R.string.menu_forest;
			forest_trivia.isPremium = false;
			forest_trivia.isTrivia = true;
			forest_trivia.isMemotest = false;
			forest_trivia.levelName = "level_forest";
			items.add(forest_trivia);

			MenuListFragment.MenuItem forest_memotest = new MenuListFragment.MenuItem();
			forest_memotest.buttonDrawable = R.drawable.memotest_forest;
			forest_memotest.level = -1;
			forest_memotest.levelRes = R.string.menu_forest;
			forest_memotest.isPremium = false;
			forest_memotest.isTrivia = false;
			forest_memotest.isMemotest = true;
			forest_memotest.levelName = "level_forest";
			items.add(forest_memotest);

			forests.putParcelableArrayList("menuItems", items);
			forests.putInt("animalHeaderDrawable", R.drawable.menu_header_forest);
			forests.putInt("backgroundDrawable", R.drawable.background_menu_forest);
			bundles.add(forests);
		}

		//BIRDS (nivel -1).
		Bundle birds = new Bundle();
		{
			ArrayList<MenuListFragment.MenuItem> items = new ArrayList<>();

			MenuListFragment.MenuItem birds_museum = new MenuListFragment.MenuItem();
			birds_museum.buttonDrawable = R.drawable.menu_birds;
			birds_museum.level = -1;
			birds_museum.levelRes = R.string.menu_birds;
			birds_museum.isPremium = false;
			birds_museum.isTrivia = false;
			birds_museum.isMemotest = false;
			birds_museum.levelName = "level_birds";
			items.add(birds_museum);

			MenuListFragment.MenuItem birds_trivia = new MenuListFragment.MenuItem();
			birds_trivia.buttonDrawable = R.drawable.quiz_birds;
			birds_trivia.level = -1;
			birds_trivia.levelRes = R.string.menu_birds;
			birds_trivia.isPremium = false;
			birds_trivia.isTrivia = true;
			birds_trivia.isMemotest = false;
			birds_trivia.levelName = "level_birds";
			items.add(birds_trivia);

			MenuListFragment.MenuItem birds_memotest = new MenuListFragment.MenuItem();
			birds_memotest.buttonDrawable = R.drawable.memotest_birds;
			birds_memotest.level = -1;
			birds_memotest.levelRes = R.string.menu_birds;
			birds_memotest.isPremium = false;
			birds_memotest.isTrivia = false;
			birds_memotest.isMemotest = true;
			birds_memotest.levelName = "level_birds";
			items.add(birds_memotest);

			birds.putParcelableArrayList("menuItems", items);
			birds.putInt("animalHeaderDrawable", R.drawable.menu_header_birds);
			birds.putInt("backgroundDrawable", R.drawable.background_menu_birds);
			bundles.add(birds);
		}

		//ICE (nivel -1).
		Bundle ice = new Bundle();
		{
			ArrayList<MenuListFragment.MenuItem> items = new ArrayList<>();

			MenuListFragment.MenuItem ice_museum = new MenuListFragment.MenuItem();
			ice_museum.buttonDrawable = R.drawable.menu_ice;
			ice_museum.level = -1;
			ice_museum.levelRes = R.string.menu_ice;
			ice_museum.isPremium = false;
			ice_museum.isTrivia = false;
			ice_museum.isMemotest = false;
			ice_museum.levelName = "level_ice";
			items.add(ice_museum);

			MenuListFragment.MenuItem ice_trivia = new MenuListFragment.MenuItem();
			ice_trivia.buttonDrawable = R.drawable.quiz_ice;
			ice_trivia.level = -1;
			ice_trivia.levelRes = R.string.menu_ice;
			ice_trivia.isPremium = false;
			ice_trivia.isTrivia = true;
			ice_trivia.isMemotest = false;
			ice_trivia.levelName = "level_ice";
			items.add(ice_trivia);

			MenuListFragment.MenuItem ice_memotest = new MenuListFragment.MenuItem();
			ice_memotest.buttonDrawable = R.drawable.memotest_ice;
			ice_memotest.level = -1;
			ice_memotest.levelRes = R.string.menu_ice;
			ice_memotest.isPremium = false;
			ice_memotest.isTrivia = false;
			ice_memotest.isMemotest = true;
			ice_memotest.levelName = "level_ice";
			items.add(ice_memotest);

			ice.putParcelableArrayList("menuItems", items);
			ice.putInt("animalHeaderDrawable", R.drawable.menu_header_ice);
			ice.putInt("backgroundDrawable", R.drawable.background_menu_ice);
			bundles.add(ice);
		}

		//DINOS (nivel -1).
		Bundle dinos = new Bundle();
		{
			ArrayList<MenuListFragment.MenuItem> items = new ArrayList<>();

			MenuListFragment.MenuItem dinos_museum = new MenuListFragment.MenuItem();
			dinos_museum.buttonDrawable = R.drawable.menu_dinos;
			dinos_museum.level = -1;
			dinos_museum.levelRes = R.string.menu_insects;
			dinos_museum.isPremium = false;
			dinos_museum.isTrivia = false;
			dinos_museum.isMemotest = false;
			dinos_museum.levelName = "level_dinos";
			items.add(dinos_museum);

			MenuListFragment.MenuItem dinos_trivia = new MenuListFragment.MenuItem();
			dinos_trivia.buttonDrawable = R.drawable.quiz_insects;
			dinos_trivia.level = -1;
			dinos_trivia.levelRes = R.string.menu_insects;
			dinos_trivia.isPremium = false;
			dinos_trivia.isTrivia = true;
			dinos_trivia.isMemotest = false;
			dinos_trivia.levelName = "level_dinos";
			items.add(dinos_trivia);

			MenuListFragment.MenuItem dinos_memotest = new MenuListFragment.MenuItem();
			dinos_memotest.buttonDrawable = R.drawable.memotest_insects;
			dinos_memotest.level = -1;
			dinos_memotest.levelRes = R.string.menu_insects;
			dinos_memotest.isPremium = false;
			dinos_memotest.isTrivia = false;
			dinos_memotest.isMemotest = true;
			dinos_memotest.levelName = "level_dinos";
			items.add(dinos_memotest);

			dinos.putParcelableArrayList("menuItems", items);
			dinos.putInt("animalHeaderDrawable", R.drawable.menu_header_insects);
			dinos.putInt("backgroundDrawable", R.drawable.background_menu_insects);
			bundles.add(dinos);
		}

		//ALL (nivel -1).
		Bundle all = new Bundle();
		{
			ArrayList<MenuListFragment.MenuItem> items = new ArrayList<>();

			// The last page has no museum item, only trivia and memotest, so it holds two items
			// instead of three.
			MenuListFragment.MenuItem all_trivia = new MenuListFragment.MenuItem();
			all_trivia.buttonDrawable = R.drawable.quiz_all;
			all_trivia.level = -1;
			all_trivia.levelRes = R.string.menu_all;
			all_trivia.isPremium = false;
			all_trivia.isTrivia = true;
			all_trivia.isMemotest = false;
			// levelName here joins all eight level names with "|" instead of naming one level.
			all_trivia.levelName = "level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea";
			items.add(all_trivia);

			MenuListFragment.MenuItem all_memotest = new MenuListFragment.MenuItem();
			all_memotest.buttonDrawable = R.drawable.memotest_all;
			all_memotest.level = -1;
			all_memotest.levelRes = R.string.menu_all;
			all_memotest.isPremium = false;
			all_memotest.isTrivia = false;
			all_memotest.isMemotest = true;
			all_memotest.levelName = "level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea";
			items.add(all_memotest);

			all.putParcelableArrayList("menuItems", items);
			all.putInt("animalHeaderDrawable", R.drawable.menu_header_all);
			all.putInt("backgroundDrawable", R.drawable.background_menu_all);
			bundles.add(all);
		}
	}
	//endregion

	//region BROADCAST RECEIVERS
	private class SliderButtonListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the page-click action is acted on; its changeToSlider extra is cast to Slider,
			// whose position selects the target page.
			String action = intent.getAction();
			if (action.equals("net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment.CLICK")) {
				MenuSliderFragment.Slider slider = (MenuSliderFragment.Slider)intent.getSerializableExtra("changeToSlider");
				changeSlider(slider);
			}
		}
	}
	//endregion

	//region XML CREATION
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dimColor = getResources().getColor(R.color.popup_window_overlay);
		// Uses the child fragment manager, so the page fragments belong to this fragment rather
		// than to the activity.
		adapter = new MenuSliderAdapter(getChildFragmentManager());

		//get layout.
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.menu_slider, container, false);

		//get background.
		background = (ImageView)layout.findViewById(R.id.imageViewMainMenuBackgroundNew);
		// Starts on the home background to match page 0; onPageSelected swaps it as pages change.
		background.setImageResource(R.drawable.background_menu_home);

		//get dim.
		dim = (ImageView)layout.findViewById(R.id.dim);
		// A click listener, even an empty one, makes the dim overlay consume taps, so the views
		// beneath it cannot be pressed while it is shown.
		dim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//do nothing.
			}
		});

		//get pager.
		pager = (CustomViewPager)layout.findViewById(R.id.pager);
		pager.setAdapter(adapter);

		//get indicator.
		indicator = (SimpleViewPagerIndicator)layout.findViewById(R.id.pager_indicator);
		indicator.setViewPager(pager);
		// The page-change listener is registered on the indicator, which was just bound to the
		// pager, rather than on the pager itself.
		indicator.setOnPageChangeListener(this);

		//get lateral buttons.
		ImageView leftButton = (ImageView)layout.findViewById(R.id.pager_indicator_left);
		ImageView rightButton = (ImageView)layout.findViewById(R.id.pager_indicator_right);

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = pager.getCurrentItem();
				// Wraps around without animation: with nine pages, left from position 0 jumps to
				// position 8.
				if (position != 0) {
					pager.setCurrentItem(position - 1, false);
				} else {
					pager.setCurrentItem(adapter.getCount() - 1, false);
				}
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = pager.getCurrentItem();
				// Wraps the other way: right from the last position (8) returns to 0.
				if (position != adapter.getCount() - 1) {
					pager.setCurrentItem(position + 1, false);
				} else {
					pager.setCurrentItem(0, false);
				}
			}
		});

		menuMoreGames = (RelativeLayout)layout.findViewById(R.id.menu_more_games);

		menuMoreGamesText = (MenuBorderedTextView)layout.findViewById(R.id.menu_more_games_text);
		menuMoreGamesText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.menu_more_games));

		//si fue por primera vez.
		if (!alreadyAnimatedMoreGames) {
			animateMoreGames();
		}

		menuMoreGames.setVisibility(View.VISIBLE);

		menuMoreGames.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In kids mode the tap is blocked: the remembered premium item is cleared, the
				// notice is shown and a More-Apps analytics event is sent.
				if (kidsMode) {
					lastItemPressedIsShop = false;
					lastPremiumItemPressed = null;
					showKidsModePopup();
					((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("Menu")
							.setAction("Kids-Mode-Bloqueado")
							.setLabel("More-Apps")
							.setValue(0)
							.build());
				} else {
					// Outside kids mode an adult gate opens with the moreGames flag. The current
					// back stack entry is popped first, and commitAllowingStateLoss lets the
					// transaction commit even after the activity has saved its state.
					NewAdultGatePopupFragment popup = new NewAdultGatePopupFragment();
					Bundle args = new Bundle();
					args.putBoolean("moreGames", true);
					popup.setArguments(args);

					//pop the current back stack entry.
					getActivity().getSupportFragmentManager()
							.popBackStack();

					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.layout_main_menu_base, popup)
							.show(popup)
							.addToBackStack(null)
							.commitAllowingStateLoss();
					((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("Menu")
							.setAction("More-Games")
							.setValue(0)
							.build());
				}
			}
		});

		LanguageManager lm = LanguageManager.getInstance(getActivity());
		PurchasesManager.getInstance(getActivity()).userHasPurchased();

		//get shop
		{
			shopButton = (HoldButtonView)layout.findViewById(R.id.shop_button);
			shopButton.mirrorComponent();
			shopButton.setButtonImage(R.drawable.menu_top_shop);
			// The shop button is configured like the parents button but stays hidden.
			shopButton.setVisibility(View.GONE);
		}


		//get for parents
		{
			parentsButton = (HoldButtonView)layout.findViewById(R.id.parents_button);
			parentsButton.setButtonImage(R.drawable.menu_top_for_parents);
			parentsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the same adult gate flow as more-games, with the forParents and
					// crossPromo flags instead, after popping the current back stack entry.
					NewAdultGatePopupFragment popup = new NewAdultGatePopupFragment();
					Bundle args = new Bundle();
					args.putBoolean("forParents", true);
					args.putBoolean("crossPromo", true);
					popup.setArguments(args);

					//pop the current back stack entry.
					getActivity().getSupportFragmentManager()
							.popBackStack();

					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.layout_main_menu_base, popup)
							.show(popup)
							.addToBackStack(null)
							.commitAllowingStateLoss();
				}
			});
		}

		// Must run after both top buttons are assigned, because it dereferences parentsButton and
		// shopButton.
		setTopButtonsTranslations();

		LinearLayout kidsModeNotif = (LinearLayout)layout.findViewById(R.id.kids_mode_notif);

		notifTitle = (CloudyTextView)kidsModeNotif.findViewById(R.id.kids_mode_notif_text1);
		notifTitle.setText(lm.getLocalizedResource(R.string.kids_mode_notification_title));

		notifDesc = (CloudyTextView)kidsModeNotif.findViewById(R.id.kids_mode_notif_text2);
		notifDesc.setText(lm.getLocalizedResource(R.string.kids_mode_notification_description));

        // One-time unlock: once unlockLevels has stored the flag as true, later view creations
        // skip the call.
        SharedPreferences sP = getActivity().getSharedPreferences("GeneralPreferences", Activity.MODE_PRIVATE);
        boolean enabledForAsFree = sP.getBoolean("unlocked_for_as_free",false);
        if (!enabledForAsFree){
            unlockLevels();
        }

		return layout;
	}

    /**
     * Unlocks levels 5 to 8, then stores unlocked_for_as_free with commit, which writes
     * synchronously, so the flag is on disk before onCreateView can check it again.
     */
    public void unlockLevels(){
        PurchasesManager.getInstance(getActivity()).unlockLevel(5);
        PurchasesManager.getInstance(getActivity()).unlockLevel(6);
        PurchasesManager.getInstance(getActivity()).unlockLevel(7);
        PurchasesManager.getInstance(getActivity()).unlockLevel(8);

        SharedPreferences sP = getActivity().getSharedPreferences("GeneralPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sP.edit();
        editor.putBoolean("unlocked_for_as_free",true);
        editor.commit();
    }

    /**
     * Does nothing unless the user has purchased. On the third launch it may open the incentive
     * popup; on any other launch it consumes one pending notification flag and opens the buy
     * incentive popup for its type.
     */
    public void showIncentivePopupIfShould(){
	    //if not purchased, dont show any popup.
		boolean purchased = PurchasesManager.getInstance(getActivity()).userHasPurchased();
		if (purchased){
			//show popup only if notification was pressed.

			SharedPreferences sPNotif = getActivity().getSharedPreferences("NotificationPreferences", Activity.MODE_PRIVATE);
			boolean showPopup = sPNotif.getBoolean("notification_show_popup", false);

			// The third launch takes priority: on that launch the notification flags are neither
			// read nor cleared, so they stay pending for a later launch.
			long currLaunch = LaunchCounter.getLaunchCount(getActivity());

			//if its third launch and the app is not installed, show the incentive popup.
			if (currLaunch == 3){
				// The incentive popup opens only when the package checked here is not installed.
				boolean installed  = InstalledAppsChecker.isPackageInstalled("com.ralneria.animalsoundsbabiesandtoddler",getContext().getPackageManager());
				if (!installed) {
					((MainActivity) getActivity()).openIncentivePopup("animal-world-2");
				}
			} else {

				if (showPopup) {
					// Falls back to more-levels when no type was stored.
					String notifName = getActivity().getSharedPreferences("NotificationPreferences", Activity.MODE_PRIVATE).getString("notification_type_id", "more-levels");
					// Types containing animal-world open no buy popup, but the flag and type are
					// still cleared below, so the request is consumed either way.
					if (!notifName.contains("animal-world")) {
						((MainActivity) getActivity()).openBuyIncentivePopup(notifName);
					}

					// Clearing the flag and type makes this popup show once per notification.
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("NotificationPreferences", Activity.MODE_PRIVATE).edit();
					editor.putBoolean("notification_show_popup", false);
					editor.putString("notification_type_id", "");
					editor.commit();
				} else if (getActivity().getSharedPreferences("NotificationPreferences", Activity.MODE_PRIVATE).getBoolean("notification_show_popup_uses", false)) {
					String notifName = getActivity().getSharedPreferences("NotificationPreferences", Activity.MODE_PRIVATE).getString("notification_type_id_uses", "more-levels");
					if (!notifName.contains("animal-world")) {
						((MainActivity) getActivity()).openBuyIncentivePopup(notifName);
					}
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("NotificationPreferences", Activity.MODE_PRIVATE).edit();
					editor.putBoolean("notification_show_popup_uses", false);
					editor.putString("notification_type_id_uses", "");
					editor.commit();
				}
			}

		}
	}

	private void setTopButtonsTranslations(){
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		int holdProgressRes = R.dimen.menu_top_progress_width;
		// Picks the hold-progress width for the language: Russian has its own dimension, French
		// and Turkish share one, and every other language keeps the default.
		switch (lm.getCurrentLanguage()){
			case "ru_RU":
				holdProgressRes = R.dimen.menu_top_progress_width_ru;
				break;
			case "fr_FR":
			case "tr_TR":
				holdProgressRes = R.dimen.menu_top_progress_width_tr;
				break;
		}

		// Converts the chosen dimension to whole pixels for setProgressWidth.
		int holdProgressWidth = getResources().getDimensionPixelOffset(holdProgressRes);

		parentsButton.setFontLanguage(lm.getCurrentLanguage());
		// Button and hold texts are shown in upper case.
		parentsButton.setButtonText(lm.getLocalizedResource(R.string.menu_for_parents).toString().toUpperCase());
		parentsButton.setHoldText(lm.getLocalizedResource(R.string.menu_hold_seconds).toString().toUpperCase());
		parentsButton.setProgressWidth(holdProgressWidth);

		shopButton.setFontLanguage(lm.getCurrentLanguage());
		shopButton.setButtonText(lm.getLocalizedResource(R.string.menu_store).toString().toUpperCase());
		shopButton.setHoldText(lm.getLocalizedResource(R.string.menu_hold_seconds).toString().toUpperCase());
		shopButton.setProgressWidth(holdProgressWidth);
	}
	//endregion

	//region LIFECYCLE
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears, then refills from this fragment's bundles, calling notifyDataSetChanged on both
		// adapter and indicator after each step so the pager and dots recount pages. addAll copies
		// the references into the adapter's own list, so clearing this.bundles later does not
		// empty the adapter.
		adapter.clear();
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
		adapter.addAll(bundles);
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();

		//check if we have kids mode enebled or not.
		kidsMode = getActivity().getSharedPreferences("GeneralPreferences", Activity.MODE_PRIVATE).getBoolean("kids_mode_activated", false);
	}

	@Override
	public void onStop() {
		// Resets the notice and slide flags so a half-finished notice does not block taps after
		// the fragment is shown again.
		isDisplayingKidsMode = false;
		changingSlides = false;

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so broadcasts arrive only while
		// the fragment is resumed.
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment.CLICK");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
		// The lock animation and background animation stop only apply when this fragment is
		// visible.
		if (isVisible()) {
			MainActivity m = ((MainActivity)getActivity());
			if (m != null) {
				m.stopBackgroundAnimation();
			}

			int lastUnlockedLevel = PurchasesManager.getInstance(getActivity()).getLastLevelUnlocked();
			boolean shouldShow = shouldShowAnimation(lastUnlockedLevel);
			// When a newly unlocked level qualifies, it becomes the current level, a sound plays,
			// the lock animation is marked pending and tried at once, and PurchasesManager is told
			// the animation has been shown.
			if (shouldShow) {
				currentTabLevel = lastUnlockedLevel;
				SoundPlayer.getInstance(getActivity()).playSoundWithFade(SoundPlayer.getFileFromRes(getActivity(), R.raw.memotest_available, false), 500, 1, 99f, 100f);
				showLockAnimation = true;
				showLockAnimation();
				PurchasesManager.getInstance(getActivity()).onAnimationShown();
			}
		}

		// Starts the menu ambient loop at volume 85 only if background sound is not already
		// playing, so resuming does not restart it.
		if (!BackgroundSoundPlayer.getInstance(getActivity()).isPlaying()) {
			BackgroundSoundPlayer.getInstance(getActivity()).setVolume(85);
			BackgroundSoundPlayer.getInstance(getActivity()).playBackgroundSound(R.raw.sonido_ambiente_menu);
		}
	}

	/**
	 * True only when the level's name is in freeStages, the level is unlocked but not yet
	 * habilited, and it is neither the current tab level nor the default level.
	 */
	private boolean shouldShowAnimation(int lastUnlockedLevel) {
		String levelString = LevelManager.getInstance(getActivity()).getLevelString(lastUnlockedLevel);
		return PurchasesManager.freeStages.contains(levelString) &&
				PurchasesManager.getInstance(getActivity()).isLevelUnlocked(lastUnlockedLevel) &&
				!PurchasesManager.getInstance(getActivity()).isLevelHabilited(levelString) &&
				lastUnlockedLevel != currentTabLevel && lastUnlockedLevel != LevelManager.getInstance(getActivity()).getDefaultLevel();
	}

	/**
	 * Shows a popup with a text saying why the parents-only options are not available.
	 * If the popup is already showing, it hides it and changes to the first slider instead.
	 */
	private void showKidsModePopup() {
		// Does nothing while changingSlides is true.
		if (!changingSlides) {
			View layout = getView();
			final LinearLayout kidsModeLayout = (LinearLayout)layout.findViewById(R.id.kids_mode_notif);
			// A second tap while the notice is fading jumps to the first page (STARTER_0, position
			// 0) and hides the notice at once.
			if (isDisplayingKidsMode) {
				Log.i("TAG", "changing slider");
				changeSlider(MenuSliderFragment.Slider.STARTER_0);
				isDisplayingKidsMode = false;
				kidsModeLayout.setVisibility(View.GONE);
			} else {
				Log.i("TAG", "showing popup");
				isDisplayingKidsMode = true;
				Animation fade = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out_kids_mode);

				// When the fade ends, the notice is hidden, the animation and its listener are
				// detached from the layout, and the flag is cleared so the next tap shows the
				// notice again.
				fade.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						//do nothing
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						//do nothing
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						kidsModeLayout.setVisibility(View.GONE);

						if (kidsModeLayout.getAnimation() != null) {
							kidsModeLayout.getAnimation().setAnimationListener(null);
							kidsModeLayout.setAnimation(null);
						}

						isDisplayingKidsMode = false;
					}
				});

				// Made visible and brought to the front so the notice draws above the pager before
				// the fade starts.
				kidsModeLayout.setVisibility(View.VISIBLE);
				kidsModeLayout.bringToFront();
				kidsModeLayout.startAnimation(fade);

			}
		}
	}

	private void showLockAnimation() {
		// If the current page fragment is not built yet the flag stays true; instantiateItem calls
		// this method again as each page is created, so the animation plays once the page exists.
		if (showLockAnimation) {
			int position = pager.getCurrentItem();
			MenuListFragment page = adapter.getItemIfExists(position);
			if (page != null) {
				page.animateLock();
				showLockAnimation = false;
			} else {
				showLockAnimation = true;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Guarded because the activity can already be gone. It restarts the activity's background
		// animation, stops listening for page broadcasts and releases the sound player.
		if (getActivity() != null) {
			MainActivity m = (MainActivity) getActivity();
			m.startBackgroundAnimation();
			LocalBroadcastManager.getInstance(m).unregisterReceiver(receiver);
			SoundPlayer.getInstance(m).releasePlayer();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Releases view-bound state. Fields are set to null so methods that null-check them, such
		// as changeSlider, removeHighlight and animateFirstTime, become no-ops until the view is
		// recreated.
		lastPremiumItemPressed = null;
		lastItemPressedIsShop = false;

		if (parentsButton != null) {
			parentsButton.onDestroy();
			parentsButton = null;
		}

		if (shopButton != null) {
			shopButton.onDestroy();
			shopButton = null;
		}

		if (adapter != null) {
			// destroy empties the adapter's bundle list and its map of instantiated pages before
			// the pager drops the adapter.
			adapter.destroy();
			adapter = null;
		}

		if (pager != null) {
			pager.setAdapter(null);
			pager = null;
		}

		if (dim != null) {
			dim.setOnClickListener(null);
			dim = null;
		}

		if (indicator != null) {
			indicator.setOnPageChangeListener(null);
			indicator = null;
		}

		notifTitle = null;
		notifDesc = null;

		background = null;

		// Detaches the root view from its parent if it is still attached.
		if (getView() != null && getView().getParent() != null) {
			((ViewGroup)getView().getParent()).removeView(getView());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The bundles are built in onAttach, so they are discarded here and rebuilt on the next
		// attach.
		if (bundles != null) {
			bundles.clear();
			bundles = null;
		}

		receiver = null;
		onPageChange = null;
		mCallback = null;
	}
	//endregion

	//region FUNCTIONALITY METHODS
	public void changeSlider(MenuSliderFragment.Slider toChange) {
		// Moves with a smooth scroll only when the pager exists, paging is enabled (it is disabled
		// while highlighted) and the target differs; for example, PREMIUM_0 moves to position 4.
		// changingSlides is cleared in every case.
		if(pager != null && pager.isPagingEnabled() && pager.getCurrentItem() != toChange.getPosition()) {
			pager.setCurrentItem(toChange.getPosition(), true);
		}
		changingSlides = false;
	}

	/**
	 * Returns the current page's level item, or a new unattached button when that page is not
	 * instantiated, so callers always receive a non-null View.
	 */
	public View getCurrentLevelItem(){
		int position = pager.getCurrentItem();
		MenuListFragment page = adapter.getItemIfExists(position);
		if (page != null) {
			return page.getCurrentLevelItem();
		} else {
			return new TouchHighlightImageButton(getActivity());
		}
	}

	/**
	 * Falls back to (0,0) when the current page is not instantiated.
	 */
	public Point getCurrentLevelPosition(){
		int position = pager.getCurrentItem();
		MenuListFragment page = adapter.getItemIfExists(position);
		if (page != null) {
			return page.getCurrentLevelPosition();
		} else {
			return new Point(0,0);
		}
	}

	public void reloadResources(){
		kidsMode = getActivity().getSharedPreferences("GeneralPreferences", Activity.MODE_PRIVATE).getBoolean("kids_mode_activated", false);

		// Takes LevelManager's current level here, whereas onAttach uses the default level.
		currentTabLevel = LevelManager.getInstance(getActivity()).getCurrentLevel();
		notifTitle.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.kids_mode_notification_title));
		notifDesc.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.kids_mode_notification_description));

		menuMoreGamesText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.menu_more_games));

		//get resources for all fragments.
		setTopButtonsTranslations();

		// Only pages that are currently instantiated reload their resources.
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				MenuListFragment page = adapter.getItemIfExists(i);
				if (page != null) {
					page.reloadResources();
				}
			}
		}
	}

	public void highlightItem(View item) {
		// The dim is raised first and the pager above it, so the pager stays above the overlay
		// while the rest of the screen is dimmed.
		dim.bringToFront();
		pager.bringToFront();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dim.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out_dim));
		}
		dim.setVisibility(View.VISIBLE);

		// From here every forwarded selection is swallowed, and disabling paging also turns
		// changeSlider into a no-op, until removeHighlight runs.
		isHighlighted = true;

		pager.setPagingEnabled(false);

		int position = pager.getCurrentItem();
		MenuListFragment page = adapter.getItemIfExists(position);
		if (page != null) {
			page.highlightItem(item);
			// The indicator is tinted only when the current page exists to highlight the item.
			indicator.setColorFilter(dimColor);
		}
	}

	public void removeHighlight() {

		// Skipped when the view is gone, but isHighlighted is still cleared below so callbacks can
		// flow again.
		if (pager != null) {
			int position = pager.getCurrentItem();
			MenuListFragment page = adapter.getItemIfExists(position);
			if (page != null) {
				page.removeHighlight();
			}

			indicator.clearColorFilter();
			dim.setVisibility(View.GONE);

			// The top buttons are raised again because highlightItem brought the dim and pager
			// above them.
			shopButton.bringToFront();
			parentsButton.bringToFront();

			pager.setPagingEnabled(true);
		}

		isHighlighted = false;
	}

	public void newPurchasedItem() {
		// Notifies only the pages that are currently instantiated.
		for (int i = 0; i < adapter.getCount(); i++) {
			MenuListFragment page = adapter.getItemIfExists(i);
			if (page != null) {
				page.newPurchasedItem();
			}
		}
	}

	public void animateFirstTime() {
		if(pager != null) {
			int position = pager.getCurrentItem();
			MenuListFragment page = adapter.getItemIfExists(position);
			if (page != null) {
				page.animateFirstTime();
			}
		}
	}
	//endregion

	//region ADAPTER
	class MenuSliderAdapter extends FragmentPagerAdapter {

		/**
		 * The adapter's own copy of the page bundles, filled by addAll. visibleFragments maps each
		 * position to its page fragment from instantiateItem until destroyItem removes it.
		 */
		private List<Bundle> bundles = new ArrayList<>();
		private HashMap<Integer, MenuListFragment> visibleFragments = new HashMap<>();

		public MenuSliderAdapter(FragmentManager fm) {
			super(fm);
		}

		public void destroy() {
			bundles.clear();
			visibleFragments.clear();
		}

		public void addAll(Collection<Bundle> bundles) {
			this.bundles.addAll(bundles);
		}

		public void clear() {
			this.bundles.clear();
		}

		/**
		 * Returns null for positions outside the list. Otherwise it builds a new page whose
		 * arguments are the stored bundle itself, with leftSlider and rightSlider written into it.
		 * For position 5 the first switch falls to STARTER_0 and the second gives PREMIUM_2, so
		 * left targets page 0 and right targets page 6.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			if (position >= 0 && position < bundles.size()) {
				f = new MenuListFragment();
				List<Slider> listSlider = getButtonsFromPosition(position);
				Bundle extras = bundles.get(position);
				extras.putSerializable("leftSlider", listSlider.isEmpty() ? null : listSlider.remove(0));
				extras.putSerializable("rightSlider", !listSlider.isEmpty() ? listSlider.remove(0) : null);
				f.setArguments(extras);

				// Only page 0, and only while the first-start flag is set, is told to animate on
				// first show.
				if(firstStartAnimation && position == 0) {
					((MenuListFragment)f).animateFirstTime();
					firstStartAnimation = false;
				}
			}
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super.instantiateItem returns an existing fragment or builds one through getItem;
			// either way it is recorded, and the pending lock animation is retried now that a page
			// may exist.
			visibleFragments.put(position, (MenuListFragment)super.instantiateItem(container, position));
			showLockAnimation();
			return visibleFragments.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Removing the entry stops getItemIfExists from returning a destroyed page.
			visibleFragments.remove(position);
		}

		public MenuListFragment getItemIfExists(int position) {
			if (visibleFragments.containsKey(position)) {
				return visibleFragments.get(position);
			}

			return null;
		}

		/**
		 * Always returns exactly two sliders: a starter target, then a premium target. Positions 0
		 * to 2 get STARTER_1 to STARTER_3 and others STARTER_0; positions 4 to 6 get PREMIUM_1 to
		 * PREMIUM_3 and others PREMIUM_0. For example, position 0 yields STARTER_1 and PREMIUM_0,
		 * which point to pages 1 and 4.
		 */
		private List<MenuSliderFragment.Slider> getButtonsFromPosition(int position) {
			List<MenuSliderFragment.Slider> toReturn = new ArrayList<>();
			switch (position) {
				case 0:
					toReturn.add(MenuSliderFragment.Slider.STARTER_1);
					break;
				case 1:
					toReturn.add(MenuSliderFragment.Slider.STARTER_2);
					break;
				case 2:
					toReturn.add(MenuSliderFragment.Slider.STARTER_3);
					break;
				default:
					toReturn.add(MenuSliderFragment.Slider.STARTER_0);
			}

			switch (position) {
				case 4:
					toReturn.add(MenuSliderFragment.Slider.PREMIUM_1);
					break;
				case 5:
					toReturn.add(MenuSliderFragment.Slider.PREMIUM_2);
					break;
				case 6:
					toReturn.add(MenuSliderFragment.Slider.PREMIUM_3);
					break;
				default:
					toReturn.add(MenuSliderFragment.Slider.PREMIUM_0);
			}

			return toReturn;
		}

		@Override
		public int getCount() {
			// Stays zero until onActivityCreated adds the bundles, then equals the number of pages
			// (nine).
			return bundles.size();
		}
	}
	//endregion

	//region ENUM
	public enum Slider {
		/**
		 * Each constant's position is the pager page it jumps to: starters cover pages 0 to 3 and
		 * premium constants cover pages 4 to 7 with the premium flag set. Each group shares one
		 * drawable and one name string.
		 */
		STARTER_0(R.drawable.menu_slide_starter, 0, R.string.menu_starters, false),
		STARTER_1(R.drawable.menu_slide_starter, 1, R.string.menu_starters, false),
		STARTER_2(R.drawable.menu_slide_starter, 2, R.string.menu_starters, false),
		STARTER_3(R.drawable.menu_slide_starter, 3, R.string.menu_starters, false),
		PREMIUM_0(R.drawable.menu_slide_premium, 4, R.string.menu_premium, true),
		PREMIUM_1(R.drawable.menu_slide_premium, 5, R.string.menu_premium, true),
		PREMIUM_2(R.drawable.menu_slide_premium, 6, R.string.menu_premium, true),
		PREMIUM_3(R.drawable.menu_slide_premium, 7, R.string.menu_premium, true);

		private int drawable;
		private int position;
		private int name;
		private boolean premium;

		Slider(int drawable, int position, int name, boolean premium) {
			this.position = position;
			this.drawable = drawable;
			this.name = name;
			this.premium = premium;
		}

		public int getPosition() {
			return position;
		}

		public int getDrawable() {
			return drawable;
		}

		public int getName() {
			return name;
		}

		public boolean isPremium() {
			return premium;
		}

	}
	//endregion

	//region ANIMATIONS
	private void animateMoreGames() {
		// Fades the more-games button in from the left after a 1000 ms start offset.
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_from_left);
		anim.setStartOffset(1000);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				//do nothing.
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// When the animation ends, the freemium popup is added only if the activity marks
				// a new version, the user has not purchased and the tutorial is closed.
				boolean isNewVersion = ((MainActivity)getActivity()).isNewVersion;
				boolean isTuorialOpen = ((MainActivity)getActivity()).isTutorialOpen;

				//sacar popup.
				boolean hasPurchased = PurchasesManager.getInstance(getContext()).userHasPurchased();
				if (isNewVersion && !hasPurchased && !isTuorialOpen){
					FreemiumPopupFragment f = new FreemiumPopupFragment();
					((MainActivity) getActivity()).addPopupFragment(f);
				}

				// INVISIBLE keeps the button's layout space. The animation and its listener are
				// then detached, and the flag stops the animation from running again on view
				// recreation.
				menuMoreGames.setVisibility(View.INVISIBLE);
				if (menuMoreGames.getAnimation() != null) {
					menuMoreGames.getAnimation().setAnimationListener(null);
					menuMoreGames.setAnimation(null);
				}
				alreadyAnimatedMoreGames = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				//do nothing.
			}
		});

		menuMoreGames.startAnimation(anim);
	}
	//endregion
}
