package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import net.bravara.android.playkids.animals.R;

/**
 * Text view that draws a stroked copy of its text behind the normal text, as an outline.
 */
public class MenuBorderedTextView extends CloudyTextView {

    private TextPaint shadowPaint;
    private StaticLayout shadowLayout;

    private int lastMeasuredWidth = 0;
    private int lastMeasuredHeight = 0;

    // No initializer: the superclass constructor sets it through setGravity, and an initializer
    // would run after that and reset it.
    private boolean alignRight;

    public MenuBorderedTextView(Context context) {
        super(context);
        init();
    }

    public MenuBorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MenuBorderedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Basic inits of the shadow paint.
     */
    private void init() {
        // Starts from the view's own paint. Transparent with an 8px stroke by default, so no
        // outline shows unless a color attribute is set.
        shadowPaint = new TextPaint(getPaint());
        shadowPaint.setColor(getResources().getColor(android.R.color.transparent));
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(8);
    }

    /**
     * Inits the component.
     *
     * @param context
     * @param attrs   Attributes
     */
    private void init(Context context, AttributeSet attrs) {
        init();
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BorderedTextView, 0, 0);

        try {
            // get shadow color
            if (a.hasValue(R.styleable.BorderedTextView_borderColor)) {
                shadowPaint.setColor(a.getColor(R.styleable.BorderedTextView_borderColor, -1));
            }

            // get shadow width
            int width = a.getDimensionPixelOffset(R.styleable.BorderedTextView_borderWidth, 0);
            // Only a positive width replaces the default stroke of 8.
            if (width > 0) {
                shadowPaint.setStrokeWidth(width);
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // On the first text set the width is still 0, so no layout is built until measuring.
        createShadowLayout(getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // translate x,y so that original text should be drawn within the borders of the shadow
        canvas.translate(alignRight ? shadowPaint.getStrokeWidth() : shadowPaint.getStrokeWidth() / 2, shadowPaint.getStrokeWidth() / 2);

        // paint the shadow
        shadowLayout.draw(canvas);

        // translate back to original position
        if (alignRight) {
            // Right-aligned main text therefore draws at x 0 while its outline sits 8 to the
            // right.
            canvas.translate(shadowPaint.getStrokeWidth() * -1, 0);
        }

        // and draw the target text
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredWidth() > 0) {
            // get required space for the stroke
            int neededSpace = (int) shadowPaint.getStrokeWidth();

            int width = getMeasuredWidth();
            // Padding and stroke are added only when the size differs from the last stored result.
            // For example, measured 100 plus padding 10 plus stroke 8 stores 118, and a later 118
            // is not grown again.
            if(width != lastMeasuredWidth) {
                width += getPaddingLeft() + getPaddingRight();
                width += neededSpace;
            }

            int height = getMeasuredHeight();
            if(height != lastMeasuredHeight) {
                height += getPaddingTop() + getPaddingBottom();
                height += neededSpace;
            }

            if(shadowLayout == null) {
                createShadowLayout(width);
            } else if(shadowLayout.getWidth() != width) {
                // Existing layouts are only widened in place; a narrower width rebuilds.
                if(width > shadowLayout.getWidth()) {
                    shadowLayout.increaseWidthTo(width);
                } else {
                    createShadowLayout(width);
                }
            }

            lastMeasuredWidth = width;
            lastMeasuredHeight = height;
            setMeasuredDimension(width, height);
        }
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        // Only exactly Gravity.RIGHT counts; combined flags leave alignRight false.
        alignRight = (gravity == Gravity.RIGHT);
    }

    /**
     * (Re-)creates the shadow layout.
     * Must be called after changes to the shadow text or paint changes.
     *
     * @param width the width the layout should take for line breaks
     */
    private void createShadowLayout(int width) {
        // With width 0 the shadow layout is left unchanged and may stay null.
        if (width > 0) {
            shadowPaint.setTextSize(getTextSize());
            shadowPaint.setTypeface(getTypeface());
            shadowPaint.setTextAlign(Paint.Align.LEFT);
            // noinspection deprecation
            shadowLayout = new StaticLayout(getText(), shadowPaint, width, alignRight ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        }
    }

}
