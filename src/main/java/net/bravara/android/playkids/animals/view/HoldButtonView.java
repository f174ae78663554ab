package net.bravara.android.playkids.animals.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.playkids.animals.R;

/**
 * While the button is held down, the progress bar fills one step per TIMER_TICK; when it is full,
 * OnHoldListener.onHold fires on the activity's UI thread.
 */
public class HoldButtonView extends RelativeLayout implements View.OnTouchListener {

	private static final String TAG = "HoldButtonView";

	/**
	 * This value is in milliseconds. Divided by TIMER_TICK it gives the progress value that
	 * triggers onHold: 2000 / 20 = 100.
	 */
	private static final int HOLD_MILLIS = 2000;
	private static final int TIMER_TICK = 20;

	private OnHoldListener listener;
	private Activity activity;

	private CloudyTextView buttonText;
	private CloudyTextView holdText;
	private ProgressBar progressBar;

	private ImageView buttonImage;
	private View dim;

	private Timer timer;
	private boolean holdingButton;

	private Animation fadeText;

	public interface OnHoldListener {

		/**
		 * Method that will be executed after the progress bar reaches its full.
		 * In other words, after you've pressed the button for the amount of
		 * time established on the HOLD_MILLIS constant.
		 * 
		 * @param button
		 *            Caller view, always the instance of HoldButtonView.
		 */
		public void onHold(View button);
	}

	public HoldButtonView(Context context) {
		super(context);
		init(context);
	}

	public HoldButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HoldButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setFontLanguage(String language) {
		this.buttonText.setFontLanguage(language);
		this.holdText.setFontLanguage(language);
	}

	@SuppressWarnings("deprecation")
	protected void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.hold_button_component, this);

		this.buttonText = (CloudyTextView) this.findViewById(R.id.progress_text);
		this.holdText = (CloudyTextView) this.findViewById(R.id.hold_text);
		this.progressBar = (ProgressBar) this.findViewById(R.id.progress);
		this.buttonImage = (ImageView) this.findViewById(R.id.image);
		this.dim = this.findViewById(R.id.dim);

		this.fadeText = AnimationUtils.loadAnimation(context,
				R.anim.hold_button_fade_text);

		this.holdingButton = false;

		this.setOnTouchListener(this);
	}

	@SuppressWarnings("deprecation")
    public void mirrorComponent() {
		this.buttonImage.setBackgroundResource(R.drawable.hold_button_image_shadow_right);
		this.progressBar.setProgressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.hold_button_progress_right));
		this.progressBar.setBackgroundResource(R.drawable.hold_button_progress_shadow_right);

		Drawable[] d = this.holdText.getCompoundDrawables();
		this.holdText.setCompoundDrawables(null, null, d[0], null);
		this.holdText.setGravity(Gravity.RIGHT);

		LayoutParams params;

		params = (LayoutParams) this.holdText.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		params.addRule(RelativeLayout.ALIGN_LEFT, R.id.progress);

		params = (LayoutParams) this.buttonImage.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		params = (LayoutParams) this.progressBar.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, 0);
		params.addRule(RelativeLayout.LEFT_OF, R.id.image);
		params.setMargins(params.rightMargin, params.topMargin,
		        params.leftMargin, params.bottomMargin);
		
		params = (LayoutParams) this.dim.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_LEFT, R.id.progress);
		params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.image);
	}

	public void setProgressWidth(int width) {
		LayoutParams params = (LayoutParams) this.progressBar
				.getLayoutParams();
		params.width = width;
	}

	public void setButtonImage(int resource) {
		this.buttonImage.setImageResource(resource);
	}

	public void setButtonText(CharSequence text) {
		this.buttonText.setText(text);
	}

	public void setHoldText(CharSequence text) {
		this.holdText.setText(text);
	}

	/**
	 * Establishes the activity that will execute the hold listener on the UI
	 * main thread, and the listener itself. The activity can be null.
	 * 
	 * @param act
	 *            Activity that runs the hold listener.
	 */
	public void setOnHoldListener(Activity act, OnHoldListener listener) {
		this.activity = act;
		this.listener = listener;
	}

	/**
	 * Handle the finger touch down and up actions on the button.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no listener set, touches are not consumed, so the button does nothing.
		if (this.listener != null && event != null) {
			int actionCode = event.getAction() & MotionEvent.ACTION_MASK; // The
																			// motion
																			// event
																			// is
																			// bitwise
			switch (actionCode) {
			case MotionEvent.ACTION_DOWN:
				this.startCount();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				this.endCount();
				break;
			}
			// Consuming ACTION_DOWN is what makes the later UP and CANCEL events for the gesture
			// reach this listener.
			return true;
		}
		return false;
	}

	/**
	 * Fills the progress bar little by little, every {@value #TIMER_TICK}
	 * milliseconds. This method runs asynchronously, as the button may be pressed
	 * down for several seconds before executing the listener method
	 * {@link OnHoldListener#onHold(View)}.
	 */
	private synchronized void startCount() {
		Toast.makeText(this.getContext(), this.holdText.getText(), Toast.LENGTH_SHORT).show();
		this.holdText.startAnimation(this.fadeText);
		this.holdingButton = true;

		Log.i(TAG, "start count");

		// A new press cancels any running timer, so only one task ever increments the bar.
		// Progress is not reset here.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		// The Timer runs on its own background thread. The first tick comes 20 ms after the press,
		// then one every 20 ms.
		this.timer = new Timer();
		this.timer.scheduleAtFixedRate(new InternalTimer(), TIMER_TICK,
				TIMER_TICK);
	}

	/**
	 * Stops the {@link Timer} that increments the progress bar, in case the
	 * button has been released before filling the bar.
	 */
	private synchronized void endCount() {
		this.holdingButton = false;
		if (this.timer != null) {
			Log.i(TAG, "end count: stop timer");
			this.timer.cancel();
			this.timer = null;
			// The reset is posted to the view's thread because endCount is also called from the
			// timer thread.
			this.progressBar.post(new Runnable() {					
				@Override
				public void run() {
					progressBar.setProgress(0);
				}
			});
		} else {
			Log.i(TAG, "end count: no timer");
		}
	}

	/**
	 * Stops the count and drops the listener, so no later hold can fire onHold.
	 */
	public void onDestroy() {
		Log.i(TAG, "on destroy");
		this.endCount();
		this.listener = null;
	}

	public void addDim() {
		this.dim.setVisibility(View.VISIBLE);
	}

	public void removeDim() {
		this.dim.setVisibility(View.GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching drops the activity and listener references and stops the timer. Once
		// reattached, onTouch ignores touches until setOnHoldListener is called again.
		this.activity = null;
		this.listener = null;
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	/**
	 * Timer Task that increments the progress bar, and when it is full it
	 * launches the hold listener on the UI thread.
	 */
	private class InternalTimer extends TimerTask {

		@Override
		public void run() {
			Log.i(TAG, "timer task");

            // This runs on the timer thread. Ticks after release do nothing because holdingButton
            // is false.
            int progress = progressBar.getProgress();

			if (holdingButton) {
				if (progress >= (HOLD_MILLIS / TIMER_TICK)) {
					Log.i(TAG, "execute hold listener");
					// With no activity the listener is never called, but the count still ends and
					// the bar is reset.
					// Detach and onDestroy clear both fields on the UI thread, so the activity is read
					// once here and the listener is checked where it is used.
					Activity act = activity;
					if (act != null) {
						act.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (listener != null)
									listener.onHold(HoldButtonView.this);
							}
						});
					}
					// Cancelling the Timer from inside its own task makes this run the last one.
					endCount();
				} else {
					Log.i(TAG, "set progress");
					progressBar.setProgress(++progress);
				}
			}
		}
	}
}
