// Stand-in for au.com.papercloud.pager.SimpleViewPagerIndicator: a row of dots, one per page of a
// ViewPager's adapter, with the current page's dot marked.
package au.com.papercloud.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Page indicator that listens to its ViewPager and passes the page changes on to the listener set
 * on it.
 */
public class SimpleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final float RADIUS_DP = 5;
    private static final float SPACING_DP = 18;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;
        mSpacing = SPACING_DP * density;
    }

    /**
     * Shows the pages of this pager and listens to its page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Sets the listener that receives the pager's page changes; null for none.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Redraws after the page count of the pager's adapter changed.
     */
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    /**
     * Tints the dots with the given colour, drawn over them as ImageView does.
     */
    public void setColorFilter(int color) {
        mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        invalidate();
    }

    /**
     * Removes the tint set by {@link #setColorFilter(int)}.
     */
    public void clearColorFilter() {
        mPaint.setColorFilter(null);
        invalidate();
    }

    private int getPageCount() {
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(getPageCount() * mSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mSpacing) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int current = mViewPager.getCurrentItem();
        // The row is centred in the view.
        float left = (getWidth() - count * mSpacing) / 2 + mSpacing / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            boolean selected = i == current;
            mPaint.setColor(selected ? Color.rgb(255, 152, 0) : Color.GRAY);
            canvas.drawCircle(left + i * mSpacing, y, selected ? mRadius * 1.3f : mRadius, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
