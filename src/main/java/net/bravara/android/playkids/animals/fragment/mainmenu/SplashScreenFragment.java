package net.bravara.android.playkids.animals.fragment.mainmenu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;

/**
 * Shows the splash title and a volume-up animation with a looping sound-level image, then reports
 * the end of the figure animation to the hosting activity.
 */
public class SplashScreenFragment extends Fragment {
	private Timer timer;
	private OnSplashAnimationEndListener mCallback;
	private LinearLayout layout;
	private VideoView videoHolder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout containing a title and a label
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.splash_screen, null);
		
		// showVolumeUp looks up all its views from this container, so it must be set before that
		// call.
		this.layout = (LinearLayout) layout.findViewById(R.id.volume_up_screen);
		
		// Set the default back sound state to the shared preference state
		SharedPreferences settings = getContext().getSharedPreferences(
				"GeneralPreferences", Activity.MODE_PRIVATE);
		// The stored mute state is applied before showVolumeUp plays any sound.
		BackgroundSoundPlayer.getInstance(getContext()).mute(settings.getBoolean("Mute", false));
	
		//And without video
		showVolumeUp();
	
		return layout;
	}

	public void showVolumeUp(){
		int volumeUpSoundId = R.raw.intro_volume;
		//Start the volume up sound
		SoundPlayer.getInstance(getContext()).playSoundWithFade(
				SoundPlayer.getFileFromRes(getContext(), volumeUpSoundId, true),
				1000, 1000, 0.1f, 1f);
		
		//Start the image frame animation
		ImageView mainFigure = (ImageView) layout.findViewById(R.id.imageViewSplashScreen);
		// Started through post so the frame animation runs once the view is attached; starting it
		// directly during view creation may have no effect.
		mainFigure.post(new Runnable() {
	            @Override
	            public void run() {
	                ((AnimationDrawable) mainFigure.getBackground()).start();
	            }
	        });		                
		
		//Start the translate, fading animation
		Animation slideRightToLeft = AnimationUtils.loadAnimation(this.getActivity(),
                R.anim.splash_translate_right_to_left);
        mainFigure.setAnimation(slideRightToLeft);
        mainFigure.getAnimation().setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden at the end, and then the activity is told the splash is over; mCallback
				// comes from onAttach.
				mainFigure.setVisibility(View.INVISIBLE);
				mCallback.onSplashAnimationEnd();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Nothing to do here
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Nothing to do here
			}
        	
        });
        
		final TextView titleText = (TextView) layout
				.findViewById(R.id.splash_title);

		//update the title text according to the language
		titleText.setText(LanguageManager.getInstance(getActivity())
				.getLocalizedResource(R.string.app_title).toString().toUpperCase());
		
		Animation fadeInFadeOutSplash = AnimationUtils.loadAnimation(this.getActivity(),
                R.anim.splash_fade_in_fade_out_1);
		titleText.startAnimation(fadeInFadeOutSplash);
		titleText.getAnimation().setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				titleText.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Nothing to do here
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Nothing to do here
			}

		});

		final ImageView soundView = (ImageView) layout
				.findViewById(R.id.imageViewVolumeUp);
		
		//Start a timed task to update the sound image level, e.g. to animate the sound level going up
		TimerTask timedTask = new TimerTask() {
			// A null level marks the first tick, which yields 0; after that the level cycles 0, 1,
			// 2, 3, 0.
			Integer imageLevel = null;
			
			@Override
			public void run() {
				//count image level up to 3, then start from 0 again
				if (imageLevel != null && imageLevel.intValue() < 3)
					imageLevel++;
				else 
					imageLevel = 0;

				// The timer keeps ticking after the fragment is detached, so ticks with no
				// activity are skipped.
				Activity activity = getActivity();
				if (activity == null){
					Log.i("SplashScreenFragment", "No activity on timer timed out");
					return;
				}
				
				//run the UI thread change to apply to the image view
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Timer ticks run off the UI thread, so the image change is posted to it.
						soundView.setImageLevel(imageLevel);
					}
				});
			}
		};

		//Start the timer with a rate for the timed task
		long animationVelocity = getResources().getInteger(
				R.integer.volume_up_animation_velocity);
		//shutdown any existing timer before creating another
		if (timer != null){
			// showVolumeUp runs from onCreateView and again from onResume when videoHolder is
			// null, so any earlier timer is cancelled to keep one ticking.
			timer.cancel();
			timer = null;
		}
		// A cancelled Timer accepts no new tasks, so a fresh one is created each time.
		timer = new Timer();
		
		// The first tick comes after one period, then one tick every period in milliseconds.
		timer.scheduleAtFixedRate(timedTask, animationVelocity,
				animationVelocity);

		// Create a translate animation for the VolumeUpImageView using completely
		// relative coordinates
		Animation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		// Starts a full parent height below its place and slides up to it (Y from 1.0 to 0.0).
		anim.setDuration(getResources().getInteger(
				R.integer.clouds_bottom_animation_duration));

		// Start the animation
		soundView.startAnimation(anim);
	}
		
    @Override
    public void onResume() {
        super.onResume();
       
      //Resume the video if it still exists - otherwise start the back up plan version
		if (videoHolder != null)
			videoHolder.start();
		else
			showVolumeUp();
		
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure that container activity implement the callback interface
		try {
			// A host that does not implement the listener fails here with a message naming the
			// activity.
			mCallback = (OnSplashAnimationEndListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSplashAnimationEndListener");
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//Shutdown any existing timer
		if (timer != null)
			timer.cancel();
		// Cleared so the next showVolumeUp builds a new timer instead of cancelling a dead one.
		timer = null;
		
		//remove the listener
		if (videoHolder != null)
			videoHolder.setOnCompletionListener(null);
		if (videoHolder != null)
			videoHolder.stopPlayback();
		videoHolder = null;
	}
	
	/**
	 * Callback for events that are fired by the splash screen fragment.
	 *
	 */
	public interface OnSplashAnimationEndListener {
		/**
		 * Indicates that the splash animation has ended
		 */
		public void onSplashAnimationEnd();
	}
}
