/*
 * Stacks an animal button over a base image and sizes the button by the scale at which the base is
 * drawn. init creates both children, and only the Bitmap/AnimalData constructor calls it, so after
 * the other constructors it must run before measuring, layout or setting listeners, which all use
 * those children. onMeasure measures the base with the parent's specs, turns the ratio of its
 * drawn width to its drawable width into size limits for the button, and onLayout then centres the
 * button at the top with the base across its bottom edge. Detaching recycles the button and the
 * base bitmap.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.bravara.android.playkids.animals.data.AnimalData;

public class FigureIcon extends ViewGroup {

    /**
     * Kept so that init, which may run after construction, can create children with the same
     * context.
     */
    private Context mContext;
    private AnimalImageButton mImageButton;
    private ImageView mBase;
    /**
     * Held only so recycle can free it; it is set to null afterwards so a second recycle does not
     * touch it again.
     */
    private Bitmap base;

    public AnimalImageButton getImageButton() {
        return this.mImageButton;
    }

    public ImageView getBase() {
        return this.mBase;
    }

    public FigureIcon(Context context) {
        super(context);
        this.mContext = context;
    }

    public FigureIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public FigureIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    /**
     * Builds the children at once, so this instance can be measured and laid out straight away.
     */
    public FigureIcon(Context context, Bitmap base, AnimalData animal) {
        this(context);
        init(base, animal);
    }

    public void init(Bitmap base, AnimalData animal) {
        mImageButton = new AnimalImageButton(mContext, animal);
        mImageButton.displayNormalImage();

        mBase = new ImageView(mContext);
        this.base = base;
        mBase.setImageBitmap(base);

        addView(mImageButton);
        addView(mBase);

        // The base is added last, so without this it would draw over the button where the two
        // overlap; bringToFront moves the button to the top of the child order.
        mImageButton.bringToFront();
        mImageButton.setScaleType(ImageView.ScaleType.FIT_END);
        mBase.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Forwarded to the button, so taps on the base area do not reach the listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mImageButton.setOnClickListener(listener);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        mImageButton.setOnTouchListener(l);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the button horizontally at the top; e.g. a width of 200 and a button 80 wide
        // give left 60 and right 140.
        mImageButton.layout(
                getMeasuredWidth() / 2 - mImageButton.getMeasuredWidth() / 2, 0,
                getMeasuredWidth() / 2 + mImageButton.getMeasuredWidth() / 2,
                mImageButton.getMeasuredHeight());
        // The base's vertical middle sits on the button's bottom edge; e.g. a button 120 high and
        // a base 40 high put the base at 100..140.
        mBase.layout(0, mImageButton.getMeasuredHeight()
                - mBase.getMeasuredHeight() / 2, mBase.getMeasuredWidth(),
                mImageButton.getMeasuredHeight() + mBase.getMeasuredHeight()
                        / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mBase.measure(widthMeasureSpec, heightMeasureSpec);
        // Masks off the measured-state bits before dividing; e.g. a base measured 300 wide whose
        // drawable is 150 wide gives 2.0, so a 60x90 button drawable is limited to at most
        // 120x180.
        double baseFactor = (mBase.getMeasuredWidth() & View.MEASURED_SIZE_MASK)
                / (double) mBase.getDrawable().getIntrinsicWidth();
        mImageButton.measure(
                MeasureSpec.makeMeasureSpec(
                        (int) (baseFactor * mImageButton.getDrawable().getIntrinsicWidth()),
                        MeasureSpec.AT_MOST),
                MeasureSpec
                        .makeMeasureSpec(
                                (int) (baseFactor * mImageButton.getDrawable()
                                                .getIntrinsicHeight()),
                                MeasureSpec.AT_MOST));

        // Height stops exactly where onLayout ends the base: button height plus half the base
        // height.
        setMeasuredDimension(mBase.getMeasuredWidth(), mImageButton.getMeasuredHeight() + mBase.getMeasuredHeight() / 2);
    }

    public void recycle() {
        mImageButton.recycle();
        if (base != null) {
            base.recycle();
            base = null;
        }
    }

    /**
     * The bitmaps are freed every time this view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycle();
    }
}
