/*
 * Draws outlined text by stacking two CloudyTextViews centred in a RelativeLayout. A
 * stroke-painted copy sits underneath as the border, with a normal copy on top. Every text, size
 * and gravity setter writes to both children so they stay aligned. Border colour and width come
 * from XML attributes. A one-time pre-draw pass widens both children by 10 pixels once the text
 * has been measured.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import net.bravara.android.playkids.animals.R;

public class BorderedTextView extends RelativeLayout implements ViewTreeObserver.OnPreDrawListener {

  private CloudyTextView text;
  private CloudyTextView textShadow;

  public BorderedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  public BorderedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public BorderedTextView(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    text = new CloudyTextView(context);
    textShadow = new CloudyTextView(context);
    clearAndAddViews();
  }

  private void init(Context context, AttributeSet attrs) {
    text = new CloudyTextView(context, attrs);
    textShadow = new CloudyTextView(context, attrs);
    clearAndAddViews();

    // The TypedArray must be recycled after use, hence the finally block.
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BorderedTextView, 0, 0);
    try {
      // index 0: border color, index 1: border width
      int color = a.getColor(R.styleable.BorderedTextView_borderColor, -1);
      // -1 is the default, so a resolved colour equal to -1 (opaque white as an int) counts as
      // unset and the shadow keeps its inherited text colour.
      if (color != -1) {
        textShadow.setTextColor(color);
      }
      int width = a.getDimensionPixelOffset(R.styleable.BorderedTextView_borderWidth, 0);
      // A missing or non-positive width falls back to an 8-pixel stroke.
      if (width <= 0) {
        width = 8;
      }
      textShadow.getPaint().setStrokeWidth(width);
    } finally {
      a.recycle();
    }

    // STROKE makes the underlying copy draw only glyph outlines, which show as a border around the
    // filled top text; only the attribute path sets this.
    textShadow.getPaint().setStyle(Paint.Style.STROKE);
  }

  private void clearAndAddViews() {
    text.setPadding(1, 1, 1, 1);
    textShadow.setPadding(1, 1, 1, 1);

    LayoutParams shadowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    shadowParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

    text.setBackgroundResource(android.R.color.transparent);
    textShadow.setBackgroundResource(android.R.color.transparent);

    // The shadow is added first so it draws beneath the text.
    addView(this.textShadow, shadowParams);

    LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

    addView(this.text, textParams);
    getViewTreeObserver().addOnPreDrawListener(this);
  }

  public void setText(String text) {
    this.text.setText(text);
    textShadow.setText(text);
  }

  public void setText(CharSequence text) {
    this.text.setText(text);
    textShadow.setText(text);
  }

  public void setText(int text) {
    this.text.setText(text);
    textShadow.setText(text);
  }

  public void setSize(int size) {
    this.text.setTextSize(size);
    this.textShadow.setTextSize(size);
  }

  public void setTextGravity(int gravity) {
    this.text.setGravity(gravity);
    this.textShadow.setGravity(gravity);
  }

  @Override
  public boolean onPreDraw() {
    // Until the top text has a measured width, returning false cancels this frame's draw. Once it
    // has one, both children gain 10 pixels of width and the listener removes itself, so the
    // widening happens once.
    boolean hasWidth = this.text.getWidth() > 0;
    if (hasWidth) {
      this.text.setWidth(text.getWidth() + 10);
      this.textShadow.setWidth(textShadow.getWidth() + 10);
      getViewTreeObserver().removeOnPreDrawListener(this);
    }
    return !hasWidth;
  }

  /**
   * This is the top text's paint, not the stroke paint of the border copy.
   */
  public Paint getTextPaint() {
    return text.getPaint();
  }

  public float getTextSize() {
    return text.getTextSize();
  }

}
