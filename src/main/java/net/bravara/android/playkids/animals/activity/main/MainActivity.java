/*
 * Hosts the app's single screen. On launch it detects an app update, starts in-app billing, push
 * registration, asset caching and notification work, then builds an animated layout whose center
 * holds a splash fragment and a hidden menu slider. Once the splash ends and a language is
 * settled, the slider is shown, and its selection callbacks open museum, trivia or memotest
 * fragments in the center, or a download popup when the level is not local. Popups are stacked
 * over the whole layout on the fragment back stack, which the back-press and back-stack handlers
 * read. Billing runs as setup, then inventory query, then purchase, and the store flags below are
 * shared between those callbacks and the menu handlers.
 */
package net.bravara.android.playkids.animals.activity.main;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.data.CrossPromoPopupData;
import net.bravara.android.playkids.animals.dialog.ExitApplicationDialog;
import net.bravara.android.playkids.animals.fragment.BuyAnimalShopPopupFragment;
import net.bravara.android.playkids.animals.fragment.BuyIncentivePopup;
import net.bravara.android.playkids.animals.fragment.CrossPromoPopupFragment;
import net.bravara.android.playkids.animals.fragment.DownloadingProgress;
import net.bravara.android.playkids.animals.fragment.ErrorPopup;
import net.bravara.android.playkids.animals.fragment.FreemiumPopupFragment;
import net.bravara.android.playkids.animals.fragment.InappCheckPopup;
import net.bravara.android.playkids.animals.fragment.LanguageDownloadingProgress;
import net.bravara.android.playkids.animals.fragment.MemotestFragment;
import net.bravara.android.playkids.animals.fragment.NewAdultGatePopupFragment;
import net.bravara.android.playkids.animals.fragment.NewVersionPopupFragment;
import net.bravara.android.playkids.animals.fragment.SelectLanguageFragment;
import net.bravara.android.playkids.animals.fragment.StartupTutorialFragment;
import net.bravara.android.playkids.animals.fragment.forparent.ForParentSliderFragment;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.playkids.animals.fragment.mainmenu.OnMenuItemSelectionListener;
import net.bravara.android.playkids.animals.fragment.mainmenu.SplashScreenFragment;
import net.bravara.android.playkids.animals.fragment.museum.MuseumFragment;
import net.bravara.android.playkids.animals.fragment.zoo.ZooFragment;
import net.bravara.android.playkids.animals.services.notifs.NotificationService;
import net.bravara.android.playkids.animals.util.AppRater;
import net.bravara.android.playkids.animals.util.AppVersionChecker;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.CacheHelper;
import net.bravara.android.playkids.animals.util.CommonUtilities;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LaunchCounter;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.MD5Helper;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.util.RemoteConfigHelper;
import net.bravara.android.playkids.animals.util.ServerUtilities;
import net.bravara.android.playkids.animals.util.billing.IabHelper;
import net.bravara.android.playkids.animals.util.billing.IabResult;
import net.bravara.android.playkids.animals.util.billing.Inventory;
import net.bravara.android.playkids.animals.util.billing.Purchase;

public class MainActivity extends FragmentActivity implements SplashScreenFragment.OnSplashAnimationEndListener,
		OnMenuItemSelectionListener, ForParentSliderFragment.OnConfigurationChangedListener,
		NewAdultGatePopupFragment.PurchasesListener, IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
		FragmentManager.OnBackStackChangedListener
{
	/**
	 * True while the rotating background and the cloud loop run; start and stop return early on a
	 * repeated call, so animations are neither restarted nor cancelled twice.
	 */
	boolean animatingBackground;
	private final static String TAG = "MAINACTIVITY";
	
	/**
	 * Bundle keys for the level fragments: ORIGINAL_LEVEL_NAME carries the menu item's name as
	 * selected, while LEVEL_NAME may carry the filtered, shuffled list built by
	 * getRealLevelsForLevel.
	 */
	public static final String ORIGINAL_LEVEL_NAME = "canonicalLevelName";
	public static final String LEVEL_NAME = "levelName";
	
	public static final String LEVEL_HOME = "level_home";
	public static final String LEVEL_JUNGLE = "level_jungle";
	public static final String LEVEL_FOREST = "level_forest";
	public static final String LEVEL_BIRDS = "level_birds";
	public static final String LEVEL_DINOS = "level_dinos";
	public static final String LEVEL_FARM = "level_farm";
	public static final String LEVEL_SEA = "level_sea";
	public static final String LEVEL_ICE = "level_ice";
	/**
	 * Combined names join single level names with "|"; getRealLevelsForLevel splits them on it,
	 * and onPurchaseFinish maps both offer names to LEVEL_TRIVIA_ALL.
	 */
	public static final String LEVEL_OFFER_ALL_LOCAL = "level_dinos|level_birds|level_forest|level_ice";
	public static final String LEVEL_TRIVIA_ALL = "level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea";
	public static final String LEVEL_OFFER_ALL = "level_ice|level_dinos|level_birds|level_forest";
	public static final String KIDS_MODE_ACTIVATED = "kids_mode_activated";
	/**
	 * Preference key holding the versionName seen at the last launch, which onCreate compares with
	 * the current one to detect an update.
	 */
	private static final String CURRENT_APP_VERSION = "lastAppVersion";
	private RelativeLayout mainMenuLayout;
	private ImageView imCloudsLeft,imCloudsRight,imCloudsBottom;
	private SplashScreenFragment splash;
	private MenuSliderFragment itemList;
	private Bundle savedInstanceState;
	/**
	 * True while an InappCheckPopup waits for an inventory query; onQueryInventoryFinished then
	 * pops it and either resumes the pending level or shows the unavailable error.
	 */
	private boolean showingChecker;
	private IabHelper store;   // Helper class for IAP
	private boolean hasStoreLoaded; //Whether store was loaded successfully
	private boolean hasStoreFailed; //Whether store did no load successfully
	/**
	 * Set before each queryInventoryAsync and cleared in onQueryInventoryFinished, so no second
	 * query starts while one is pending.
	 */
	private boolean queryingInventory; //Whether the store is being queried or not
	private boolean storeRefreshed; //Whether store has been refreshed or not
	private MenuListFragment.MenuItem itemToContinue; //Which level was being launch and got interrupted
	private MenuListFragment.MenuItem itemPurchasing; //Which level is now being purchased
	/**
	 * SKU of the last purchase flow launched; the purchase callback reuses it to label cancel and
	 * failure events, when the Purchase argument may be null.
	 */
	private String sku;
	private boolean shownFragment; //If it has shown a fragment
	private boolean newVersion; //If should check for new version
	/**
	 * Set to 0 by the museum handler, 1 by the trivia handler and 2 by the memotest handler;
	 * onPurchaseFinish switches on it and treats any value other than 0 or 1 as memotest.
	 */
	private int lastOpenedMenu; //What menu was it before it entered the level, so it knows where to return
	public boolean isFirstView; //If it has been shown before
	/**
	 * When set, back presses with a non-empty back stack go to it first, and a true return
	 * consumes the press.
	 */
	public OnBackPressedListener listener; //If someone wants to listen to back pressed event  
	public boolean isNewVersion;
	/**
	 * Server-registration task started by manageGCMRegistration; onDestroy cancels it if it is
	 * still referenced.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	private LinearLayout mainMenuCenter;
	/**
	 * Set once the closing cross-promo popup has been shown, so later root back presses go
	 * straight to the exit dialog.
	 */
	private boolean cross_already_shown = false;

	/**
	 * Version stored before this launch, or "updatingApp" when none was stored but launches were
	 * already counted; it is passed to the startup tutorial.
	 */
	private String lastAppVersion;

	/**
	 * Returns the "animalData" folder under the app-specific external files directory. When the
	 * context is null, or getExternalFilesDir returns null because storage is not available, the
	 * result is null; the NullPointerException from the second case is caught and logged. It is
	 * static, so any component holding a context can compute the path.
	 */
	public static String getPackPath(Context context) {
        String path = null;
		if (context != null) {
			try {
				ContextWrapper
						contextWrapper = new ContextWrapper(context.getApplicationContext());
				path = contextWrapper.getExternalFilesDir(null).getAbsolutePath()
						+ "/animalData";
			} catch (NullPointerException e) {
				Log.e("MainActivity", "getPackPath error", e);
			}
		}
		return path;
	}

    /**
     * Same as getPackPath but under the external cache directory; null on a null context or when
     * getExternalCacheDir returns null.
     */
    public static String getTempPath(Context context) {
        String path = null;

        if (context != null) {
			try {
				path = context.getExternalCacheDir().getAbsolutePath() + "/animalData";
			} catch (NullPointerException e) {
				Log.e("MainActivity", "getTempPath error", e);
			}
        }

        return path;
    }

	/**
	 * Launch sequence. Update detection comes first because its result goes to the managers and to
	 * the cache task. Billing setup follows, and its answer arrives later in onIabSetupFinished.
	 * Background work, push registration, remote config and the notification extras come next, and
	 * buildMainView runs last to put up the layout and the splash.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showingChecker = false;
		 storeRefreshed = false;
		shownFragment = false;
		newVersion = false;
		isFirstView = true;
		lastOpenedMenu = 0;
		isNewVersion = false;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// versionName stays "" if the package lookup fails; a stored non-empty version then
		// differs from it, and the launch counts as new.
		String appVersion = "";
	    try {
	        PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        appVersion = pinfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
		lastAppVersion = settings.getString(CURRENT_APP_VERSION,"");
		if ("".equals(lastAppVersion) && AppRater.getLaunches(this)>0)
		{
			//Its an update and rate launch counter has been increased, therefore, some users won't see the update
			lastAppVersion = "updatingApp";
		}
		
		// Trace: a first install with no counted launches keeps "" and counts as new; an install
		// that already counted launches but stored no version becomes "updatingApp", which differs
		// from the real versionName; a stored value equal to the current versionName skips the
		// block. commit writes the new version to disk before the managers are notified.
		if ("".equals(lastAppVersion)||!lastAppVersion.equals(appVersion))
		{
			settings.edit().putString(CURRENT_APP_VERSION, appVersion).commit();
			isNewVersion=true;
			LanguageManager.getInstance(MainActivity.this).onPackageChange();
			LevelManager.getInstance(this).onPackageChange();
			AppVersionChecker.haveShownPopup(this);
		}
		// Runs on every launch, not only after an update.
		LevelManager.getInstance(this).checkOldVersionProgress();
	    // Until onIabSetupFinished runs, the menu handlers see the store as neither loaded nor
	    // failed, so a premium tap shows the checker popup and waits.
	    hasStoreLoaded = hasStoreFailed = queryingInventory = false;
		store = new IabHelper(this, CommonUtilities.getPublicKey());
		// Setup is asynchronous; this activity is the listener and receives the result in
		// onIabSetupFinished.
		store.startSetup(this);
		PurchasesManager.getInstance(this); //Start it so it reads from disk the habilitated items
		AppRater.checkAppRate(this);
		LaunchCounter.increaseLaunchCount(this);
		// isNewVersion is passed in, so the task rewrites every cached level after an update and
		// only fills missing ones otherwise.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		// The cache is filled off the UI thread on its own single-thread executor, whose thread
		// ends with the task.
		exec.execute(new FillCacheWithAssetsTask(this, isNewVersion));
		exec.shutdown();
		
		new AppVersionChecker(this).execute();
		this.savedInstanceState=savedInstanceState;
		//Prevent screen shut off
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Any exception from the device and manifest checks or from registration is logged, and
		// the launch goes on without push registration.
		try {
			GCMRegistrar.checkDevice(getApplicationContext());
			GCMRegistrar.checkManifest(getApplicationContext());
			manageGCMRegistration();
		} catch (Exception e) {
			Log.e("Main", "GCMRegistrar", e);
		}
		
		// The field is set here, before onQueryInventoryFinished or showCrossPromoPopupIfShould
		// can read it.
		remoteConfig = RemoteConfigHelper.getInstance(this.getApplicationContext());
		String testKey = remoteConfig.getSessionKey();
		// Counts launches per session key; showCrossPromoPopupIfShould later reads this count as
		// the session number.
		LaunchCounter.increaseLaunchCountWithKey(this, testKey);
		boolean toMarket = getIntent().getBooleanExtra("notification_opened_to_market", false);
		boolean isNotification = getIntent().getBooleanExtra("notification_opened", false);
		boolean toBuy = getIntent().getBooleanExtra("notification_opened_to_buy", false);
		// The saved flag is true only when the activity was opened from a notification carrying
		// the buy extra; every other launch writes false, so a true value from an earlier launch
		// is overwritten.
		if (isNotification) {
			trackNotificationTap(toBuy);
			if (toBuy)
				setOpenedByNotification(true);
			else
				setOpenedByNotification(false);
		} else
			setOpenedByNotification(false);
		
		// The market extra resets the saved to-market flag, opens the store page from a string
		// resource, pops the top back-stack entry and records a tracker event.
		if(toMarket) {
			// Notification returns to apps play page
			setToMarketNotification(false);
		    String storePageUrl = getResources().getString(R.string.developer_animal_world_page);
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storePageUrl)));
		        
		    //Pop any popup opened
		    getSupportFragmentManager().popBackStack();
			((PlayKidsAnimalsApp) getApplication()).getTracker()
			.send(new HitBuilders.EventBuilder().setCategory("Popup-Incentivo").setAction("More-Games").setValue(0).build());
		}
		LanguageManager.getInstance(this).loadCurrentLanguage();
		//Start service
		if (NotificationService.getInstance().getStatus().equals(AsyncTask.Status.FINISHED))
			NotificationService.getInstance().reset();
		NotificationService.getInstance().execute(this);

		// actualizeItems is first given an empty Inventory here; onQueryInventoryFinished calls it
		// again with the queried inventory when a query succeeds.
		buildMainView();
		PurchasesManager.getInstance(this).actualizeItems(new Inventory());
	}
	private RemoteConfigHelper remoteConfig;
	/**
	 * Cancels pending server registration and disposes the billing helper, ignoring an
	 * IllegalArgumentException from dispose. store is set to null so onActivityResult stops
	 * forwarding results to it.
	 */
	@Override
	protected void onDestroy()
	{
		if (mRegisterTask != null)
			mRegisterTask.cancel(true);
		if (store!=null)
		{
			try
			{
				store.dispose();
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		store = null;
		GCMRegistrar.onDestroy(getApplicationContext());
		super.onDestroy();
	}

	/**
	 * Releases the background music player on every pause; onResume resumes it through the same
	 * singleton.
	 */
	@Override
	public void onPause()
	{
		BackgroundSoundPlayer.getInstance(this).releasePlayer();
		super.onPause();
	}

	
	/**
	 * Handles an intent delivered to the running activity. Only the market extra is acted on here;
	 * the notification and buy extras are read in onCreate only.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean toMarket = intent.getBooleanExtra("notification_opened_to_market", false);
		if(toMarket) 
		{
			// Notification returns to apps play page
			setToMarketNotification(false);
		    String storePageUrl = getResources().getString(R.string.developer_animal_world_page);
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storePageUrl)));
		        
		    //Pop any popup opened
		    getSupportFragmentManager().popBackStack();
			((PlayKidsAnimalsApp) getApplication()).getTracker()
			.send(new HitBuilders.EventBuilder().setCategory("Popup-Incentivo").setAction("More-Games").setValue(0).build());
		}
	}
	@Override
	public void onResume()
	{
		 
		BackgroundSoundPlayer.getInstance(this).resumePlayer();
		super.onResume();
	}
	
	/**
	 * The event label is "Buy incentive" for a buy notification and "Play incentive" otherwise.
	 */
	private void trackNotificationTap(boolean buyIncentive)
	{
		String label = "Play incentive";
		if (buyIncentive)
			label = "Buy incentive";
		((PlayKidsAnimalsApp) getApplication()).getTracker()
		.send(new HitBuilders.EventBuilder().setCategory("Notificacion").setAction("Open").setLabel(label).setValue(0).build());
	}
	/**
	 * Writes one boolean to the private NotificationPreferences file; commit stores it before the
	 * method returns.
	 */
	private void setOpenedByNotification(boolean isBuyIncentive)
	{
		SharedPreferences settings = this.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("opened_by_notification", isBuyIncentive);
	    editor.commit();
	}
	private void setToMarketNotification(boolean openedToMarket)
	{
		SharedPreferences settings = this.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("notification_opened_to_market", openedToMarket);
	    editor.commit();
	}
	
	
	/**
	 * Three outcomes: with no registration id yet, registration starts; with an id the server
	 * already knows, nothing happens; with an id not yet on the server, it is sent from a
	 * background task.
	 */
	private void manageGCMRegistration()
	{
		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());

		// Check if regid already presents
		if (regId.equals(""))
		{
			// Registration is not present, register now with GCM
			GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
		}
		else
		{
			// Device is already registered on GCM
			if ( ! GCMRegistrar.isRegisteredOnServer(getApplicationContext()))
			{
				// Register on the server off the UI thread; the task is cancelled in onDestroy()
				mRegisterTask = new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params)
					{
						// When server registration fails, the device is also unregistered from
						// push messaging.
						boolean registered = ServerUtilities.register(MainActivity.this.getApplicationContext(), regId);
						if (!registered)
						{
							GCMRegistrar.unregister(MainActivity.this.getApplicationContext());
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result){
						// Clears the field once done; onDestroy only cancels a task that is still
						// referenced.
						mRegisterTask=null;
					}
					
					
				};
				mRegisterTask.execute(null,null,null);
			}
		}
	}

	/**
	 * Perform adjustments to the activity depending on the device
	 */
	private void buildMainView()
	{
		// Reset because fresh views are built here; without it startBackgroundAnimation below
		// could return early and never animate them.
		animatingBackground = false;
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with a null parent and set as the content view; the cloud images added
		// afterwards sit above the inflated children.
		mainMenuLayout = (RelativeLayout) inflater.inflate(R.layout.main_menu, null);
		setContentView(mainMenuLayout);
		// This params object is shared by the left and right clouds, pinning both to the top.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imCloudsLeft = new ImageView(this);
		imCloudsLeft.setImageResource(R.drawable.nubes_izquierda);
		imCloudsLeft.setScaleType(ImageView.ScaleType.FIT_XY);
		mainMenuLayout.addView(imCloudsLeft,layoutParams);
		imCloudsRight = new ImageView(this);
		imCloudsRight.setImageResource(R.drawable.nubes_derecha);
		imCloudsRight.setScaleType(ImageView.ScaleType.FIT_XY);
		mainMenuLayout.addView(imCloudsRight,layoutParams);
		
		imCloudsBottom = new ImageView(this);
		imCloudsBottom.setImageResource(R.drawable.nubes_inferior);
		imCloudsBottom.setScaleType(ImageView.ScaleType.FIT_XY);
		// The bottom clouds get their own params: full width, at the bottom, centered.
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mainMenuLayout.addView(imCloudsBottom,layoutParams);
		
		
		// The bottom clouds slide once from one parent height below their place up to it, over a
		// duration from resources; no repeat count is set.
		Animation bottomCloudsAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f
   );
	        
	   bottomCloudsAnimation.setDuration(getResources().getInteger(R.integer.clouds_bottom_animation_duration));
	   imCloudsBottom.startAnimation(bottomCloudsAnimation);
		// Brought to front so the menu stays above the cloud images added after it; the same call
		// is repeated wherever views are added to the root layout.
		mainMenuCenter = (LinearLayout)mainMenuLayout.findViewById(R.id.layout_main_menu_center);
		if (mainMenuCenter!=null)
			mainMenuCenter.bringToFront();
	    startBackgroundAnimation();
		// A fresh start shows the splash. After recreation the FragmentManager has restored the
		// fragments under the "Splash" and "Item List" tags, and when the splash is missing or
		// hidden the post-splash step onAnimationEnd runs directly.
		if (savedInstanceState==null)
			showSplashScreen();
		else
		{
			splash = (SplashScreenFragment)getSupportFragmentManager().findFragmentByTag("Splash");
			itemList = (MenuSliderFragment)getSupportFragmentManager().findFragmentByTag("Item List");
			if (splash == null || !splash.isVisible())
			{
				onAnimationEnd();
			}
		}
	}
	/**
	 * Starts the rotating background and the endless cloud loop once; a second call while they run
	 * returns at once. The clouds repeat with Animation.INFINITE and use the resource interval as
	 * the duration of each pass.
	 */
	public void startBackgroundAnimation()
	{
		// Already animating
		if (animatingBackground)
			return;
		animatingBackground=true;
		// The background is scaled only from Honeycomb on, where setScaleX and setScaleY exist; it
		// is enlarged 2.5 times on each axis before the rotate animation starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ImageView imageViewMainMenuBackground = (ImageView)mainMenuLayout.findViewById(R.id.imageViewMainMenuBackground);
			imageViewMainMenuBackground.setScaleX(2.5f);
			imageViewMainMenuBackground.setScaleY(2.5f);
			Animation an = AnimationUtils.loadAnimation(this, R.anim.rotate);
			imageViewMainMenuBackground.startAnimation(an);
		}
		
		// Animate Clouds
		animateClouds(Animation.INFINITE,getResources().getInteger(R.integer.clouds_animation_interval));
	}

	/**
	 * Undoes startBackgroundAnimation. Cancelling the cloud animations fires their end callbacks
	 * in animateClouds, which make both cloud images invisible.
	 */
	public void stopBackgroundAnimation()
	{
		if(!animatingBackground)
			return;
		animatingBackground=false;
		// For older versions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ImageView imageViewMainMenuBackground = (ImageView)mainMenuLayout.findViewById(R.id.imageViewMainMenuBackground);
			Animation animation = imageViewMainMenuBackground.getAnimation();
			animation.cancel();
		}
		
		// Stop animation
		
		Animation animation = imCloudsLeft.getAnimation();
		animation.cancel();
		animation = imCloudsRight.getAnimation();
		animation.cancel();

	}

	/**
	 * Each pass crosses the whole parent: the left clouds move from one parent width left of their
	 * place to one parent width right, and the right clouds do the mirror. Speed is linear, each
	 * start is delayed by 1000 ms, and the repeat count is passed in.
	 */
	protected void animateClouds(final int repeat,int duration)
	{
		Animation leftCloudsAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
   		);
        
	    leftCloudsAnimation.setDuration(duration);
        
        leftCloudsAnimation.setRepeatCount(repeat);
        leftCloudsAnimation.setStartOffset(1000);
        Animation rightCloudsAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
        
        rightCloudsAnimation.setDuration(duration);
        
        rightCloudsAnimation.setRepeatCount(repeat);
        rightCloudsAnimation.setStartOffset(1000);
        
        leftCloudsAnimation.setInterpolator(new LinearInterpolator());
        rightCloudsAnimation.setInterpolator(new LinearInterpolator());
        
        imCloudsLeft.startAnimation(leftCloudsAnimation);
        imCloudsRight.startAnimation(rightCloudsAnimation);
       leftCloudsAnimation.setAnimationListener(new Animation.AnimationListener() {

           @Override
           public void onAnimationStart(Animation animation) {}

          @Override
          public void onAnimationRepeat(Animation animation) {}

          // With an infinite repeat count this callback runs only when the animation is cancelled;
          // the left clouds are then hidden.
          @Override
         public void onAnimationEnd(Animation animation) {
        	  imCloudsLeft.setVisibility(ImageView.INVISIBLE);
         }
       });
       rightCloudsAnimation.setAnimationListener(new Animation.AnimationListener() {

           @Override
           public void onAnimationStart(Animation animation) {}

           @Override
           public void onAnimationRepeat(Animation animation) {}

           // Same as the left clouds: reached on cancel, hiding the right clouds.
           @Override
           public void onAnimationEnd(Animation animation) {
         	    imCloudsRight.setVisibility(ImageView.INVISIBLE);
        	}
       });
	}

	/**
	 * Created lazily: a new slider on a fresh start, or the restored fragment under "Item List"
	 * after recreation. That lookup gives null if nothing was restored, and it is then tried again
	 * on the next call.
	 */
	private MenuSliderFragment getItemList()
	{
		if (itemList == null)
			itemList = savedInstanceState != null ? (MenuSliderFragment) getSupportFragmentManager().findFragmentByTag("Item List") : new MenuSliderFragment();
		return itemList;
	}

	/**
	 * Same lazy rule as getItemList, using the "Splash" tag.
	 */
	private SplashScreenFragment getAppSplashScreen()
	{
		if (splash == null)
			splash = savedInstanceState != null ? (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag("Splash") : new SplashScreenFragment();
		return splash;
	}

	/**
	 * Adds the splash and the slider in one transaction, with the slider hidden until
	 * onLanguageSelected shows it; commitAllowingStateLoss lets this run even after the state was
	 * saved.
	 */
	protected void showSplashScreen()
	{
        
		getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_center, getAppSplashScreen(), "Splash").add(R.id.layout_main_menu_center, getItemList(), "Item List").hide(getItemList()).commitAllowingStateLoss();
	}

	/**
	 * Settles the language before the menu appears. "default" means none is chosen: a predicted
	 * native language is saved and used, and any other prediction opens the selection popup. A
	 * chosen language that is native or fully downloaded is used; otherwise its download starts
	 * behind a progress popup that hides the splash. Only the ready case calls onLanguageSelected
	 * here; the other paths leave it to their popups.
	 */
	@Override
	public void onSplashAnimationEnd()
	{
		LanguageManager LM = LanguageManager.getInstance(MainActivity.this);
		String currentLanguage = LM.getCurrentLanguage();
		boolean langOk=false;
		if (currentLanguage.equals("default"))
		{
			String language= LM.predictCurrentLanguage();
			
			if(LanguageManager.NATIVE_LANGUAGES.contains(language))
			{
				Log.i("Prediction", "Predicted is native");
				// Set as current language and load
				LM.saveLanguage(language);
				LM.setLanguage(language);
				langOk=true;
			}
			else{
				Log.i("Prediction", "Predicted is not native");
			// Unknown language, show select language
				showSelectLanguage();
			}
		}
		else
		{
			Log.i("Prediction", "No prediction needed");
			if (LanguageManager.NATIVE_LANGUAGES.contains(currentLanguage)||LM.isLanguageFullyDownloaded(currentLanguage))
				langOk = true;
			else{
				LM.initializeFullLanguageDownload(currentLanguage);
				showDownloadingLanguage(true);
			}
		}
		if (langOk){
			onLanguageSelected();
		}
	}

	/**
	 * Runs through runOnUiThread, so it can be called from any thread.
	 */
	public void onLanguageSelected(){
		runOnUiThread(new Runnable(){
		    @Override
		    public void run(){
		    	// Swaps the splash for the slider only while the activity is alive and the splash
		    	// is still visible, so a call after the swap does nothing; isDestroyed exists only
		    	// from API 17, hence the version check.
		    	if (!(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) && !isFinishing() && getAppSplashScreen()!=null && getAppSplashScreen().isVisible())
					getSupportFragmentManager().beginTransaction().remove(getAppSplashScreen()).show(getItemList()).commitAllowingStateLoss();
		    }
		});
	}
	/**
	 * Marks the museum as the last menu. A downloaded level opens MuseumFragment in the center, on
	 * the back stack, and tracks the screen; any other level shows the download popup.
	 */
	@Override
	public void onMuseumItemSelected(MenuListFragment.MenuItem itemSelected)
	{
		lastOpenedMenu=0;
		
		if (PurchasesManager.getInstance(this).isLevelDownloaded(itemSelected.levelName))
		{
			MuseumFragment museum = new MuseumFragment();
			Bundle bundle = new Bundle();
			bundle.putString(LEVEL_NAME, itemSelected.levelName);
			bundle.putString(ORIGINAL_LEVEL_NAME, itemSelected.levelName);
			bundle.putInt("levelNumber", itemSelected.level);
			museum.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_menu_center, museum).addToBackStack(null).commit();
			Tracker t = ((PlayKidsAnimalsApp) getApplication()).getTracker();
			t.setScreenName("Museo-" + LevelManager.getInstance(this).getLevelName(itemSelected.levelName));
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		else
		{
			showDownloadProgress(itemSelected.levelName);
		}

	}
	
	/**
	 * The popup is added before the download starts and reads the level under "levelToShow".
	 */
	private void showDownloadProgress(String levelName)
	{
		DownloadingProgress dp = new DownloadingProgress();
		Bundle bundle = new Bundle();
		bundle.putString("levelToShow", levelName);
		dp.setArguments(bundle);
		addPopupFragment(dp);
		PurchasesManager.getInstance(this).initializeLevelDownload(levelName);
	}
	
	/**
	 * Interface variant: shows the language progress popup without hiding the splash.
	 */
	@Override
	public void showDownloadingLanguage(){
		Log.i("LangDownlProgress", "show fragment");
		showDownloadingLanguage(false);
	}
	/**
	 * hidingSplash travels to the popup as "hideSplash"; onSplashAnimationEnd passes true because
	 * the splash is still on screen then.
	 */
	public void showDownloadingLanguage(boolean hidingSplash){
		Log.i("LangDownlProgress", "showDownloadingLanguage "+hidingSplash);
		LanguageDownloadingProgress dp = new LanguageDownloadingProgress();
		Bundle bundle = new Bundle();
		bundle.putBoolean("hideSplash", hidingSplash);
		dp.setArguments(bundle);
		addPopupFragment(dp);
	}
	
	/**
	 * Marks trivia as the last menu. LEVEL_TRIVIA_ALL skips the download check because
	 * getRealLevelsForLevel keeps only levels that are allowed.
	 */
	@Override
	public void onZooItemSelected(MenuListFragment.MenuItem itemSelected)
	{
		lastOpenedMenu=1;
		
		if (LEVEL_TRIVIA_ALL.equals(itemSelected.levelName) || PurchasesManager.getInstance(this).isLevelDownloaded(itemSelected.levelName))
		{
			ZooFragment zoo = new ZooFragment();
			Bundle b = new Bundle();
			//Combined levels are reduced to the allowed ones, in random order
			String realChosenLevel = getRealLevelsForLevel(itemSelected.levelName);
			b.putString(LEVEL_NAME, realChosenLevel);
			b.putString(ORIGINAL_LEVEL_NAME, itemSelected.levelName);
			int baseId = R.drawable.base_trivia_all;
			int particleBackgroundId = R.drawable.background_all;
			
			// The switch uses the selected name, not the reduced one. Each pair of single levels
			// shares art, so "level_sea" and "level_jungle" both get the js background and base,
			// while any combined name falls to default and keeps the all-levels art.
			switch (itemSelected.levelName)
			{
				case "level_ice":
				case "level_dinos":
					particleBackgroundId = R.drawable.background_id;
					baseId = R.drawable.base_trivia_id;
					break;
				case "level_forest":
				case "level_birds":
					particleBackgroundId = R.drawable.background_fb;
					baseId = R.drawable.base_trivia_fb;
					break;
				case "level_farm":
				case "level_home":
					particleBackgroundId = R.drawable.background_hf;
					baseId = R.drawable.base_trivia_hf;
					break;
				case "level_sea":
				case "level_jungle":
					particleBackgroundId = R.drawable.background_js;
					baseId = R.drawable.base_trivia_js;
					break;
				default:
					break;
			}
			b.putInt("zooBackground", particleBackgroundId);
			b.putInt("zooBase", baseId);
			b.putInt("zooLevel", itemSelected.level);
			
			zoo.setArguments(b);
			getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_menu_center, zoo).addToBackStack(null).commit();
			Tracker t = ((PlayKidsAnimalsApp) getApplication()).getTracker();
			String levelName = LevelManager.getInstance(this).getLevelName(itemSelected.levelName);
			t.setScreenName("Trivia " + (itemSelected.levelName.equals(LEVEL_TRIVIA_ALL) ? "Todos" : levelName));
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		else
		{
			showDownloadProgress(itemSelected.levelName);
		}

	}

	
	
	/**
	 * A name without "|" is returned unchanged. A combined name keeps only its allowed members in
	 * random order. Trace: "level_home|level_dinos" with home unlocked and dinos not bought gives
	 * "level_home"; with both allowed it gives either order joined by "|"; with neither allowed it
	 * gives the first free stage.
	 */
	private String getRealLevelsForLevel(String levelNameToGo)
	{
		String realChosenLevel="";
		
		// Check if it has a "|"
		if (!levelNameToGo.contains("|"))
		{
			return levelNameToGo;
		}
		else
		{
			ArrayList<String> levels = new ArrayList<String>();
			String[] levelNames = levelNameToGo.split("\\|");
			// Load the ones that are free and the ones that are buyed and downloaded
			for (String s:levelNames)
			{
				// Free stages are checked with isLevelUnlocked and a fixed number per level, and a
				// free stage missing from the switch is checked with 0. Other stages must be both
				// habilitated and downloaded.
				boolean isAllowed=false,isFree=PurchasesManager.freeStages.contains(s);
				
				if (isFree)
				{
					// Check if unlocked
					int res=0;
					switch(s)
					{
					case LEVEL_HOME:
						res = 9;
						break;
					case LEVEL_JUNGLE:
						res = 11;
						break;
					case LEVEL_FARM:
						res = 10;
						break;
					case LEVEL_SEA:
						res = 12;
						break;
					}
					
					isAllowed = PurchasesManager.getInstance(this).isLevelUnlocked(res);
				}
				else
				{
					if (PurchasesManager.getInstance(this).isLevelHabilited(s) && PurchasesManager.getInstance(this).isLevelDownloaded(s))
					{
						isAllowed = true;
					}
				}
				if (isAllowed)
				{
					levels.add(s);
				}
			}
			// Shuffle the allowed levels and join them
			Collections.shuffle(levels);
			for (String s:levels)
			{
				if ("".equals(realChosenLevel))
				{
					realChosenLevel=s;
				}
				else
				{
					realChosenLevel += "|"+s;
				}
			}
			// if there are not any, extract a free level
			if (realChosenLevel.equals(""))
				realChosenLevel = PurchasesManager.freeStages.get(0);
			
			return realChosenLevel;
		}
	}
	/**
	 * Points at the locked item with an arrow that fades out and is then removed. Trace of the top
	 * margin: with the menu center at 100, the item at y 200, item height 80 and arrow height 30,
	 * it is 100 + 200 + 40 - 30 = 310. The left margin is the item's width.
	 */
	@Override
	public void onLockedItemSelected()
	{
		View selectedItem = getItemList().getCurrentLevelItem();
		Point currentLevelPosition = getItemList().getCurrentLevelPosition();
		
		// Show an arrow next to the locked item
		final ImageView arrow = new ImageView(this);
		arrow.setImageDrawable(getResources().getDrawable(R.drawable.zoo_wrong));
		// layout params
		arrow.measure(0, 0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (mainMenuCenter!=null)
			params.topMargin = mainMenuCenter.getTop() + currentLevelPosition.y + (selectedItem.getMeasuredHeight() / 2) - arrow.getMeasuredHeight();
		else
			params.topMargin=0;
		params.leftMargin = selectedItem.getRight() - selectedItem.getLeft();

		// Add arrow to current layout top
		mainMenuLayout.addView(arrow, params);
		if (mainMenuCenter!=null)
			mainMenuCenter.bringToFront();
		getItemList().highlightItem(selectedItem);

		arrow.bringToFront();

		Animation arrowFadeAnim = AnimationUtils.loadAnimation(this, R.anim.arrow_fade_rebound);
		arrowFadeAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Removal is posted to run after the animation callback returns, rather than
				// changing the layout from inside that callback.
				mainMenuLayout.post(new Runnable()
				{
					@Override
					public void run()
					{
						mainMenuLayout.removeView(arrow);
					}
				});
				getItemList().removeHighlight();
			}
		});

		// Set the animation to the arrow
		arrow.setAnimation(arrowFadeAnim);
	}


	/**
	 * Opens the shop for a premium item once the inventory has been refreshed. If the store
	 * failed, an error popup is shown. Otherwise the item is kept in itemToContinue behind a
	 * checker popup, and onQueryInventoryFinished reopens it through continueLevelOpen.
	 */
	@Override
	public void onPremiumLockedItemSelected(MenuListFragment.MenuItem itemSelected)
	{
		if (storeRefreshed)
		{
			itemPurchasing=itemSelected;
			onShopOpen(false);
		}
		else
		{
			//Check if we couldn't load, if so, showError on refresh, other wise showInappChecker
			if (hasStoreFailed)
			{
				//Couldn't start or last refresh failed
				showInappUnavailable();
			}
			else
			{
				showingChecker=true;
				itemToContinue = itemSelected;
				addPopupFragment(new InappCheckPopup());
			}
		}
		//Check if any in progress, if so, wait for it
		if (showingChecker && !queryingInventory)
		{
			// A query starts only when the checker is up and none is pending; a pending query
			// reaches onQueryInventoryFinished and serves this request as well.
			queryingInventory=true;
			store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
		}
	}
	/**
	 * Same flow as a premium tap, but with no item to resume, so a successful query only pops the
	 * checker.
	 */
	public void refreshPurchases(){
		itemToContinue=null; //No item to continue here
		if (hasStoreFailed)
		{
			//Couldn't start or last refresh failed
			showInappUnavailable();
		}
		else
		{
			showingChecker=true;
			addPopupFragment(new InappCheckPopup());
		}
		if (showingChecker && !queryingInventory)
		{
			queryingInventory=true;
			store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
		}
	}
	@Override
	public void onBackPressed()
	{		
		// At the root, the cross-promo check runs first: a closing popup shown takes the place of
		// the exit dialog, once per activity.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			if (!cross_already_shown)
				if (showCrossPromoPopupIfShould(CrossPromoPopupData.STATUS_CLOSING))
					cross_already_shown = true;
				else
					new ExitApplicationDialog(this).show();
			else
				new ExitApplicationDialog(this).show();
		}
		else
		{
			// With a listener set, a false return falls through to the default back handling.
			if (listener!=null){
				if(!listener.onBackPressed())
					super.onBackPressed();
			}
			else
				super.onBackPressed();
		}
	}
	/**
	 * Shows the exit dialog at the root; with popups on the back stack it finishes the activity.
	 */
	@Override
	public void onUserBack(){
		if (getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			new ExitApplicationDialog(this).show();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Marks memotest as the last menu. Downloads are checked with isMemotestDownloaded, and
	 * LEVEL_TRIVIA_ALL skips the check.
	 */
	@Override
	public void onMemotestItemSelected(MenuListFragment.MenuItem itemSelected)
	{

		lastOpenedMenu = 2;
		if (LEVEL_TRIVIA_ALL.equals(itemSelected.levelName) || PurchasesManager.getInstance(this).isMemotestDownloaded(itemSelected.levelName))
		{
			MemotestFragment memotest = new MemotestFragment();
			Bundle b = new Bundle();
			String realChosenLevel = getRealLevelsForLevel(itemSelected.levelName);
			b.putString(LEVEL_NAME, realChosenLevel);
			
			b.putString(ORIGINAL_LEVEL_NAME, itemSelected.levelName);
			b.putInt("levelNumber", itemSelected.level);
			memotest.setArguments(b);
			getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_menu_center, memotest).addToBackStack(null).commit();
			Tracker t = ((PlayKidsAnimalsApp) getApplication()).getTracker();
			String levelName = LevelManager.getInstance(this).getLevelName(itemSelected.levelName);
			t.setScreenName("Memotest " + (itemSelected.levelName.equals(LEVEL_TRIVIA_ALL) ? "Todos" : levelName));
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		else
		{
			showDownloadProgress(itemSelected.levelName);
		}
	}

	/**
	 * Runs after the splash, or directly after recreation. It sets shownFragment and calls
	 * checkNewVersion, so a new-version popup waiting for the menu appears now. The opening
	 * cross-promo popup, the one-time tutorial and the menu screen view are handled only on the
	 * first call.
	 */
	@Override
	public void onAnimationEnd()
	{
		shownFragment=true;
		checkNewVersion();
		if (isFirstView)
		{
			isFirstView = false;
			if (mainMenuCenter!=null)
				mainMenuCenter.bringToFront();
			showCrossPromoPopupIfShould(CrossPromoPopupData.STATUS_OPENING);
			SharedPreferences sharedpreferences = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
			// HighlightShownV2update makes the tutorial show once per install.
			// FirstTimeAfterUpdate is written for other readers, and isTutorialOpen lets
			// onBackStackChanged offer the freemium popup once the back stack empties.
			if (!sharedpreferences.getBoolean("HighlightShownV2update",false))
			{
				SharedPreferences.Editor editor = getSharedPreferences("GeneralPreferences", MODE_PRIVATE).edit();
				editor.putBoolean("FirstTimeAfterUpdate", true);
				editor.commit();
				StartupTutorialFragment StartupTutorial = new StartupTutorialFragment();
				Bundle args = new Bundle();
				args.putString("appVersion", lastAppVersion);
				StartupTutorial.setArguments(args);
				addPopupFragment(StartupTutorial);
				isTutorialOpen=true;
				SharedPreferences.Editor editor2 = getSharedPreferences("GeneralPreferences", MODE_PRIVATE).edit();
				editor2.putBoolean("HighlightShownV2update", true).apply();
			}
			Tracker t = ((PlayKidsAnimalsApp) getApplication()).getTracker();
			t.setScreenName("Menu");
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	/**
	 * The popup hides the splash when no language is chosen yet or the current one is not fully
	 * downloaded.
	 */
	public void showSelectLanguage(){

		String currentLang = LanguageManager.getInstance(this).getCurrentLanguage();
		boolean hiding = currentLang.equals("default") ||
				        ! LanguageManager.getInstance(this).isLanguageFullyDownloaded(currentLang);
		Fragment SLang = new SelectLanguageFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("hideSplash", hiding);
		SLang.setArguments(bundle);
		addPopupFragment(SLang);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Callback from the parents' slider: the menu slider reloads its resources, if it exists.
	 */
	@Override
	public void onConfigurationChanged()
	{
		if (getItemList() != null)
			getItemList().reloadResources();
	}

	/**
	 * An error popup replaces the shop when the store failed; fromInapp reaches the shop as
	 * "secure_mode".
	 */
	@Override
	public void onShopOpen(boolean fromInapp)
	{
		if (hasStoreFailed)
			showInappUnavailable();
		else
		{
			BuyAnimalShopPopupFragment shop = new BuyAnimalShopPopupFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("secure_mode", fromInapp);
			shop.setArguments(bundle);
			addPopupFragment(shop);
		}

	}
	
	/**
	 * Shows the buy incentive only to users with no purchase; openIncentivePopup shows the same
	 * popup without that check.
	 */
	public void openBuyIncentivePopup(String popupName)
	{
		boolean get = ! PurchasesManager.getInstance(this).userHasPurchased();

		if (get) {
			BuyIncentivePopup dialog = new BuyIncentivePopup();
			Bundle bundle = new Bundle();
	        bundle.putString("IncentivePopupId", popupName);
	        dialog.setArguments(bundle);
	        addPopupFragment(dialog);
		}
	}
	
	public void openIncentivePopup(String popupName)
	{
		BuyIncentivePopup dialog = new BuyIncentivePopup();
		Bundle bundle = new Bundle();
        bundle.putString("IncentivePopupId", popupName);
        dialog.setArguments(bundle);
        addPopupFragment(dialog);
	}
	
	
	/**
	 * Called when a newer version is reported; the popup waits until the menu has been shown.
	 */
	public void onNewAppVersion()
	{
		newVersion=true;
		checkNewVersion();
	}
	/**
	 * Needs both flags, so whichever of the version report and the menu display comes second adds
	 * the popup; both flags are cleared, so it appears once.
	 */
	private void checkNewVersion(){
		if (newVersion && shownFragment){
			newVersion=false;
			shownFragment=false;
			addPopupFragment(new NewVersionPopupFragment());
		}
	}

	/**
	 * Results go to the billing helper only after a successful setup; a result the helper handles
	 * stops here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (store != null && hasStoreLoaded)
		{
			if (store.handleActivityResult(requestCode, resultCode, data))
			{
				// Handled by the store, do nothing
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The developer payload is the MD5 of the level name, which onIabPurchaseFinished recomputes
	 * to check the purchase. The "Compra" event records the launch of the flow, not its outcome.
	 */
	@Override
	public void onNewPuchase(String levelName)
	{
		sku = PurchasesManager.getInstance(this).getSkuForLevel(levelName);
		store.launchPurchaseFlow(this, sku, 0, this, MD5Helper.MD5(levelName));
		trackFinishPurchase("Compra",sku);
	}
	
	/**
	 * A failed setup sets hasStoreFailed, which sends every later shop or premium request to the
	 * error popup. A successful setup queries the inventory at once, so earlier purchases are
	 * restored.
	 */
	@Override
	public void onIabSetupFinished(IabResult result)
	{
		hasStoreFailed = result.isFailure();
		hasStoreLoaded = !hasStoreFailed;
		Log.i("MainActivity", "Start setup with: " + result.getMessage() + ". fail? " + hasStoreFailed);
		if (result.isSuccess())
		{
			//Get inventory list for admin and restore
			if (!queryingInventory)
			{
				queryingInventory=true;
				store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
			}
		}
	}

	/**
	 * Each query ends here. storeRefreshed follows the result, the inventory goes to
	 * PurchasesManager when present, and the purchase property is sent to remote config. If a
	 * checker popup is waiting, success resumes the pending item and failure shows the unavailable
	 * error.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv)
	{
		queryingInventory=false;
		storeRefreshed = result.isSuccess();
		Log.i("MainActivity", "Query inventory. fail?: " + storeRefreshed);
		if (result.isSuccess() && inv != null)
		{

			PurchasesManager.getInstance(this).actualizeItems(inv);
			((PlayKidsAnimalsApp) getApplication()).getTracker()
					.send(new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Restore-Purchases").setLabel("finished").setValue(0).build());
		} else if (!result.isSuccess())
			((PlayKidsAnimalsApp) getApplication()).getTracker()
					.send(new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Restore-Purchases").setLabel("failed").setValue(0).build());
		remoteConfig.setUserPropertyHasPurchased(PurchasesManager.getInstance(this).userHasPurchased());
		if (showingChecker)
		{
			//A call to store was being made, take off checker and start level
			if (storeRefreshed)
				continueLevelOpen();
			else
				showInappUnavailable();
		}
		
	}

	private void trackFinishPurchase(String type,String sku)
	{
		((PlayKidsAnimalsApp) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Store")
				.setAction(type).setLabel(sku).setValue(0).build());
	}
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info)
	{
		Log.i("Test", "IabResult - response: "+result.getResponse()+" message: "+result.getMessage());
		if (info!=null)
		{
			
			Log.i("Test", "Purchase - purchase state: "+info.getPurchaseState());
		}
		// Only a successful result whose payload matches the MD5 of the mapped level name enables
		// the item and opens it; a mismatch shows the purchase error.
		if (result.isSuccess() && (info!=null))
		{
			//Buy success, update inventory
			String levelName = PurchasesManager.getInstance(this).getLevelFromSku(info.getSku());
			String receivedMD5 =info.getDeveloperPayload();
			String analyzed= MD5Helper.MD5(levelName);
			if (analyzed.equals(receivedMD5))
			{
				remoteConfig.setUserPropertyHasPurchased(true, new Runnable() {
					@Override
					public void run() {
						showCrossPromoPopupIfShould(CrossPromoPopupData.STATUS_PURCHASE);
					}
				});
				
		    	PurchasesManager.getInstance(this).enableItem(levelName);
				onPurchaseFinish(levelName);
				trackFinishPurchase("compra-realizada",info.getSku());
				trackTransactionEcommerce(info);
			}
			else
			{
				showInappError();
			}
		}
		else if (result.getResponse() == 7)
		{
			//Already has item but this purchased is failing
			//Check who has it and run again
			if (!queryingInventory)
			{
				// For response 7 the inventory is queried again behind a checker, with the item
				// being bought as the one to resume; if a query is already pending, the purchase
				// error is shown instead.
				itemToContinue = itemPurchasing;
				if (!showingChecker)
				{
					showingChecker=true;
					addPopupFragment(new InappCheckPopup());
				}
				queryingInventory=true;
				store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
			}
			else
				showInappError();
		}
		else if (result.getResponse() == -1005) {
			// This response is only tracked; no error popup is shown.
			trackFinishPurchase("compra-cancelada", sku);
		}
		else
		{
			showInappError();
			trackFinishPurchase("compra-fallo", sku);
		}
		// Cleared on every outcome, so the next premium tap sets it again.
		itemPurchasing=null;
	}

	/**
	 * Prices are stored in micro units and divided by one million for analytics; for example
	 * "990000" becomes 0.99. The transaction and its single item share the order id and currency.
	 */
	private void trackTransactionEcommerce(Purchase info) {
		//Get price in units for GoogleAnalytics
		PurchasesManager PM = PurchasesManager.getInstance(this);
		String levelName = PM.getLevelFromSku(info.getSku());
		String microPrice = PM.getMicroPriceForItem(levelName);
		double microPriceAsDouble = Double.parseDouble(microPrice);
		double priceInUnit = microPriceAsDouble / 1000000;
		String currency = PM.getCurrencyForItem(levelName);
		String title = PM.getTitleForItem(levelName);
		Tracker mTracker = ((PlayKidsAnimalsApp) getApplication()).getTracker();
		// Build and send transaction
		mTracker.send(
			new HitBuilders.TransactionBuilder()
			        .setTransactionId(info.getOrderId())
			        .setAffiliation("In-app Store")
			        .setRevenue(priceInUnit)
			        .setCurrencyCode(currency)
			        .setTax(0.0)
			        .setShipping(0.0)
			        .build());

			mTracker.send(new HitBuilders.ItemBuilder()
			         .setName(title)
			         .setSku(info.getSku())
			         .setCategory("In-App Purchase")
			         .setPrice(priceInUnit)
			         .setTransactionId(info.getOrderId())
			         .setCurrencyCode(currency)
			         .setQuantity(1)
			         .build());
		
	}

	/**
	 * Pops the top back-stack entry, which is the checker when one is up, drops the pending item
	 * and shows the unavailable error. An IllegalStateException from the fragment manager is
	 * ignored.
	 */
	private void showInappUnavailable()
	{
		try
		{
			getSupportFragmentManager().popBackStack(); //Pop last dialog
			itemToContinue = null;
			showingChecker=false;
			ErrorPopup ep = new ErrorPopup();
			Bundle b = new Bundle();
			b.putSerializable("errorType", ErrorPopup.ErrorTypes.INAPP_UNAVAILABLE);
			ep.setArguments(b);
			addPopupFragment(ep);
		} catch (IllegalStateException e)
		{
		}
	}
	
	
	/**
	 * Adds the in-app error popup without popping anything.
	 */
	private void showInappError(){
		ErrorPopup ep = new ErrorPopup();
		Bundle b = new Bundle();
		b.putSerializable("errorType", ErrorPopup.ErrorTypes.INAPP);
		ep.setArguments(b);
		addPopupFragment(ep);	}

	/**
	 * After a successful query the checker is popped and the pending item reopened: still locked
	 * goes back to the premium flow, trivia opens the zoo, anything else opens the museum.
	 * itemToContinue is cleared even when an IllegalStateException is caught.
	 */
	private void continueLevelOpen(){
		try
		{
			getSupportFragmentManager().popBackStack(); //Pop checker
			showingChecker=false;
			if (itemToContinue!=null)
			{
				
				//Open last pressed item
				if (itemToContinue.isLocked(this))
				{
					onPremiumLockedItemSelected(itemToContinue);
				}
				else if (itemToContinue.isTrivia)
				{
					onZooItemSelected(itemToContinue);
				}
				else
				{
					onMuseumItemSelected(itemToContinue);
				}
			}
		}catch (IllegalStateException e){}
		itemToContinue = null;
	}
	
	/**
	 * Popups go into the root layout, not the menu center, so they cover the whole screen, and
	 * each one is a back-stack entry. This activity is registered as a back-stack listener on each
	 * call. Nothing happens while finishing.
	 */
	public void addPopupFragment(Fragment fs)
	{
		if (!isFinishing())
		{
			getSupportFragmentManager().addOnBackStackChangedListener(this);
			getSupportFragmentManager().beginTransaction().add(mainMenuLayout.getId(), fs).show(fs).addToBackStack(null).commitAllowingStateLoss();
		}
	}


	/**
	 * Set when the startup tutorial is shown; onBackStackChanged clears it once the back stack is
	 * empty.
	 */
	public boolean isTutorialOpen = false;
	/**
	 * Opens the bought level in the menu it was bought from. Trace: buying LEVEL_OFFER_ALL from
	 * the museum (lastOpenedMenu 0) maps it to LEVEL_TRIVIA_ALL, which contains "|" and so opens
	 * the trivia; a single level bought there opens the museum. The item has level -1, since no
	 * menu position exists for it.
	 */
	private void onPurchaseFinish(String levelName)
	{
		//Both offer packs open the full trivia level
		if(levelName.equals(LEVEL_OFFER_ALL)||levelName.equals(LEVEL_OFFER_ALL_LOCAL))
		levelName=LEVEL_TRIVIA_ALL;
		getItemList().newPurchasedItem();
		MenuListFragment.MenuItem item = new MenuListFragment.MenuItem();
		item.levelName = levelName;
		item.level=-1;
		// Launch now this item in the menu it was bought from
		switch (lastOpenedMenu)
		{
		case 0:
			if (item.levelName.contains("|"))
			{
				onZooItemSelected(item);
			}
			else
			{
				onMuseumItemSelected(item);
			}
			break;
		case 1:
			onZooItemSelected(item);
			break;
		default:
			onMemotestItemSelected(item);
			break;	
		}
	}
	/**
	 * Only a visible menu slider is asked to show its incentive popup; otherwise nothing happens.
	 */
	public void openIncentiveBuyPopup()
	{
		MenuSliderFragment f = (MenuSliderFragment) getSupportFragmentManager().findFragmentByTag("Item List");
		if (f != null && f.isVisible())
		{
			f.showIncentivePopupIfShould();
		}
	}
	
	/**
     * Task that caches the level presets bundled in the assets
     * */
    public static class FillCacheWithAssetsTask implements Runnable{
    	/**
    	 * Application context only, so the running task holds no reference to the activity.
    	 */
    	Context appContext;
	    boolean isNewVersion;
    	public FillCacheWithAssetsTask(Context app, boolean isNewVersion){
    		super();
    		appContext = app.getApplicationContext();
    		this.isNewVersion = isNewVersion;
    	}
		@Override
		public void run() {
			// Each level key is filled from its bundled JSON asset when missing or after an
			// update. One exception is logged and stops the remaining puts.
			AssetManager AM = appContext.getAssets();
			CacheHelper cache =CacheHelper.getInstance(appContext);
				try
				{
					
					if (!cache.cointains(LEVEL_HOME)||isNewVersion)
						cache.put(LEVEL_HOME,AM.open("levelHome.json"));
					
					if (!cache.cointains(LEVEL_FARM)||isNewVersion)
						cache.put(LEVEL_FARM,AM.open("levelFarm.json"));
					if (!cache.cointains(LEVEL_JUNGLE) ||isNewVersion)
						cache.put(LEVEL_JUNGLE,AM.open("levelJungle.json"));
					if (!cache.cointains(LEVEL_SEA)||isNewVersion)
						cache.put(LEVEL_SEA,AM.open("levelSea.json"));
					
					if (!cache.cointains(LEVEL_BIRDS)||isNewVersion)
						cache.put(LEVEL_BIRDS,AM.open("levelBirds.json"));
					if ( !cache.cointains(LEVEL_FOREST)||isNewVersion)
						cache.put(LEVEL_FOREST,AM.open("levelForest.json"));
					
					if ( !cache.cointains(LEVEL_ICE)||isNewVersion)
						cache.put(LEVEL_ICE,AM.open("levelIce.json"));
					if (!cache.cointains(LEVEL_DINOS)||isNewVersion)
						cache.put(LEVEL_DINOS,AM.open("levelInsects.json"));

				}
				catch (Exception e)
				{
					Log.e(TAG,"Failed to fill cache from assets: "+e.getLocalizedMessage(),e);
				}

			
		}
    	
    }
	/**
	 * After the startup tutorial, the first time the back stack empties, users with no purchase
	 * get the freemium popup; the flag is cleared either way, so this happens once.
	 */
	@Override
	public void onBackStackChanged()
	{
		Log.d("MainAct","onBackStackChanged: "+getSupportFragmentManager().getBackStackEntryCount());
		if (isTutorialOpen){
			if (getSupportFragmentManager().getBackStackEntryCount()==0){
				isTutorialOpen=false;
				boolean get = !PurchasesManager.getInstance(MainActivity.this).userHasPurchased();
				if (get)
					addPopupFragment(new FreemiumPopupFragment());
			}
				
		}
	}

	/**
	 * Shows the first remote-config popup whose event matches this launch of the session key and
	 * the placement (a CrossPromoPopupData STATUS_*), once. Outside the parents' gate and a
	 * purchase its link asks for the adult gate.
	 * @param placement where the popup would be shown
	 * @return whether a popup was shown
	 */
	public boolean showCrossPromoPopupIfShould(int placement)
	{
		// The launch count for the current session key serves as the session number when picking a
		// popup.
		String sessionKey = remoteConfig.getSessionKey();
		long session = LaunchCounter.getLaunchCountWithKey(this, sessionKey);
		CrossPromoPopupData popup = CrossPromoPopupFragment.getPopupToShow(this, remoteConfig.getCrossPromoPopups(), session, placement, sessionKey);
		if (popup == null)
			return false;
		// A wildcard popup is recorded with session 0 rather than the current number. The last
		// argument to getInstance is true only for the opening and closing placements.
		CrossPromoPopupData.setAsShown(this, popup, popup.isSessionWildcard() ? 0 : session, placement, sessionKey);
		addPopupFragment(CrossPromoPopupFragment.getInstance(popup, CrossPromoPopupData.getAppStatusLabel(placement),
				placement == CrossPromoPopupData.STATUS_OPENING || placement == CrossPromoPopupData.STATUS_CLOSING));
		return true;
	}
	
	/**
	 * Uses the field directly, not getItemList, and moves the menu slider to its first starter
	 * slide.
	 */
	public void goToFirstSlide()
	{
		itemList.changeSlider(MenuSliderFragment.Slider.STARTER_0);

	}
	
}
