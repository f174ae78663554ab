/*
 * Animates a rating of up to three stars: a progress bar fills to 33, 66 or 99 while the bronze,
 * silver and gold star images fade in one after another. The inflated views, the queue and the
 * timer are created on attach and dropped on detach, so showStars only works while the view is
 * attached. showStars queues every level up to the requested one, skipping those at or below the
 * last one recorded, and the end of each fade starts the next. Each fill is a TimerTask on the
 * timer thread that steps the bar by one every 13 ms, and starting a new fill cancels the one
 * still running.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.view.MemotestSuccessPopup.StarLevel;

public class MemotestStarSlider extends RelativeLayout {

	private Context context;
	private ProgressBar progress;
	private List<MemotestSuccessPopup.StarLevel> animationList;
	/**
	 * Volatile because the timer thread clears it when its fill ends, while the UI thread replaces
	 * it.
	 */
	private volatile TimerTask progressTask;
	private Timer timer;

	/**
	 * Highest level shown since the last reset; only calls with clean false record it.
	 */
	private MemotestSuccessPopup.StarLevel lastLevel;

	public MemotestStarSlider(Context context) {
		super(context);
		init(context);
	}

	public MemotestStarSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MemotestStarSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.memotest_star_slider_component, this);
		
		this.progress = (ProgressBar) this.findViewById(R.id.background_progress);
		// Created again on every attach, because detach sets these fields to null.
		this.animationList = new ArrayList<MemotestSuccessPopup.StarLevel>();
		this.timer = new Timer();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		destroy();
		this.removeAllViews();
		this.progress = null;
		this.animationList = null;
		this.timer = null;
		this.context = null;
	}

	/**
	 * Each step checks for null first, so a call after detach or a second call changes nothing.
	 */
	public void destroy() {
		if (animationList != null) {
			this.animationList.clear();
		}
		if (this.progressTask != null) {
			this.progressTask.cancel();
			this.progressTask = null;
		}
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	public void showStars(StarLevel level, boolean clean) {
		// With clean false, all three stars are hidden, the bar is emptied and the last level is
		// forgotten, so the sequence starts again from bronze.
		if (!clean) {
			this.clearStatus(StarLevel.GOLD);
			this.clearStatus(StarLevel.SILVER);
			this.clearStatus(StarLevel.BRONCE);
			this.progress.setProgress(0);
			this.lastLevel = null;
		}
		this.animationList.clear();
		if (level != null) {
			List<StarLevel> previous = new ArrayList<StarLevel>();
			// Cases fall through: GOLD gives [GOLD, SILVER, BRONCE], SILVER gives [SILVER,
			// BRONCE], and BRONCE gives [BRONCE].
			switch (level) {
			case GOLD:
				previous.add(StarLevel.GOLD);
			case SILVER:
				previous.add(StarLevel.SILVER);
			case BRONCE:
				previous.add(StarLevel.BRONCE);
			}
			// Walking backwards queues the lowest level first; e.g. with last level BRONCE and
			// level GOLD, bronze is skipped and the queue is [SILVER, GOLD].
			for (int i = previous.size() - 1; i >= 0; i--) {
				StarLevel l = previous.get(i);
				if (isGreaterThanLast(l)) {
					this.animationList.add(l);
				}
			}
			this.startNextAnimation();
		}
		// Only calls with clean false move the threshold, so a call with clean true can replay
		// levels above the stored one.
		if (!clean) {
			this.lastLevel = level;
		}
	}

	/**
	 * Strictly greater only: the same or a lower level gives false, and once GOLD is recorded
	 * nothing qualifies.
	 */
	private boolean isGreaterThanLast(StarLevel level) {
		if (this.lastLevel == null) {
			return true;
		}
		switch (this.lastLevel) {
		case BRONCE:
			return level.equals(StarLevel.SILVER) || level.equals(StarLevel.GOLD);
		case SILVER:
			return level.equals(StarLevel.GOLD);
		default:
			return false;
		}
	}

	private void startNextAnimation() {
		if (!this.animationList.isEmpty()) {
			// Taking from the head makes the list first-in first-out; onAnimationEnd takes the
			// next item.
			this.animate(this.animationList.remove(0));
		}
	}

	private void animate(final StarLevel level) {
		ImageView view = (ImageView)this.findViewById(level.activeViewId);
		Animation animation = AnimationUtils.loadAnimation(this.getContext(),
				R.anim.fade_in);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startNextAnimation();
			}
		});
		// Each star waits 450 ms and then fades in over 200 ms, and the next star starts only
		// after that.
		animation.setDuration(200);
		animation.setStartOffset(450);

		final int finalProgress;
		// At one step every 13 ms, filling from 0 to 33 takes about 429 ms.
		switch (level) {
		case GOLD:
			finalProgress = 99;
			break;
		case SILVER:
			finalProgress = 66;
			break;
		case BRONCE:
			finalProgress = 33;
			break;
		default:
			finalProgress = 0;
		}
		// A fill still running from an earlier call stops, so one task at a time fills the bar.
		if (progressTask != null) {
			progressTask.cancel();
		}
		progressTask = new TimerTask() {
			@Override
			public void run() {
				// This runs on the timer thread, and ends this task only.
				progress.incrementProgressBy(1);
				if (progress.getProgress() >= finalProgress) {
					cancel();
					// The field is cleared only if no newer fill has replaced this task, so the
					// later task's reference is kept.
					if (progressTask == this) {
						progressTask = null;
					}
				}
			}
		};
		// After destroy or detach the timer is null, so the fill never runs but the star still
		// fades in.
		if (this.timer != null) {
			this.timer.scheduleAtFixedRate(this.progressTask, 13, 13);
		} else {
			this.progressTask.cancel();
			this.progressTask = null;
		}
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	/**
	 * Hides one star's image; showStar is the counterpart that makes it visible.
	 */
	private void clearStatus(StarLevel level) {
		ImageView view = (ImageView)this.findViewById(level.activeViewId);
		view.setVisibility(View.INVISIBLE);
	}

	private void showStar(StarLevel level) {
		ImageView view = (ImageView)this.findViewById(level.activeViewId);
		view.setVisibility(View.VISIBLE);
	}
}
