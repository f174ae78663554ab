/*
 * ViewPager whose paging can be switched off and which reports a leftward swipe made on the last
 * page. Both touch entry points run the same check. On the last page, ACTION_DOWN records x, and
 * an ACTION_UP further left fires OnSwipeOutListener. On other pages the start is reset. With
 * paging disabled, no adapter, or an IllegalArgumentException or ArrayIndexOutOfBoundsException
 * from ViewPager, they return false.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
  private boolean enabled = true;

  OnSwipeOutListener mListener;
  /**
   * Start x of the current gesture; only meaningful while on the last page.
   */
  float mStartDragX;


  public void setOnSwipeOutListener(OnSwipeOutListener listener) {
    mListener = listener;
  }

  public interface OnSwipeOutListener {
    public void onSwipeOutAtEnd();
  }

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Disabled paging or a missing adapter returns false before ViewPager sees the event, so no
    // page change happens.
    if (!this.enabled || getAdapter() == null) {
      return false;
    }
    try {
      if (getCurrentItem() == getAdapter().getCount() - 1) {
        int action = event.getAction();
        float x = event.getX();
        switch (action & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN:
            mStartDragX = x;
            break;

          case MotionEvent.ACTION_UP:
            // Example: down at x=500 and up at x=300 on the last page gives 300 < 500 and fires
            // the listener. An up at 600 resets the start to 0.
            if (x < mStartDragX) {
              if (mListener != null) {
                mListener.onSwipeOutAtEnd();
              }
            } else {
              mStartDragX = 0;
            }
            break;
        }
      } else {
        mStartDragX = 0;
      }
      return super.onTouchEvent(event);
    } catch (IllegalArgumentException ignored) {
      return false;
    } catch(ArrayIndexOutOfBoundsException ignored) {
      return false;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (!this.enabled || getAdapter() == null) {
      return false;
    }
    try {
      if (getCurrentItem() == getAdapter().getCount() - 1) {
        int action = event.getAction();
        float x = event.getX();
        switch (action & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN:
            mStartDragX = x;
            break;

          case MotionEvent.ACTION_UP:
            // Same last-page check as onTouchEvent, so the swipe is seen whether or not a child
            // takes the gesture.
            if (x < mStartDragX) {
              if (mListener != null) {
                mListener.onSwipeOutAtEnd();
              }
            } else {
              mStartDragX = 0;
            }
            break;
        }
      } else {
        mStartDragX = 0;
      }
      return super.onInterceptTouchEvent(event);
    } catch (IllegalArgumentException ignored) {
      return false;
    } catch(ArrayIndexOutOfBoundsException ignored) {
      return false;
    }
  }

  /**
   * When false, both touch methods return false at once, so swipes neither change pages nor fire
   * the listener.
   */
  public void setPagingEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isPagingEnabled() {
    return this.enabled;
  }

}
