package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

/**
 * Video view that measures itself to cover the whole screen.
 */
public class CustomVideoView extends VideoView {

  /**
   * Cast from the constructor context, so the view must be created with a FragmentActivity context
   * or construction throws ClassCastException.
   */
  FragmentActivity activity;

  public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
    activity = (FragmentActivity) context;

  }

  public CustomVideoView(Context context, AttributeSet attrs) {

    super(context, attrs);
    activity = (FragmentActivity) context;

  }

  public CustomVideoView(Context context) {

    super(context);
    activity = (FragmentActivity) context;

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Ignores the measure specs and always reports the full display size, so the video covers
      // the screen whatever the parent.
      // The view's own context, since detach clears the activity field.
      Display display = ((FragmentActivity) getContext()).getWindowManager().getDefaultDisplay();

      int width, height;
      // Display.getSize needs API 13; older devices use the width and height getters.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
          Point size = new Point();
          display.getSize(size);
          width = size.x;
          height = size.y;
      } else {
          width = display.getWidth();  // deprecated
          height = display.getHeight();  // deprecated
      }

      setMeasuredDimension(width, height);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (activity != null) {
      // Drops the activity reference so the detached view does not keep it alive.
      activity = null;
    }
  }
}
