/*
 * Draws outlined text by stacking two CloudyTextViews that hold the same text: a copy painted as a
 * stroke behind, and the plain text centred on top. Both init variants build the pair and give the
 * back copy a stroke; the attribute variant first copies textSize, textColor and gravity from the
 * layout to both, then lets borderColor recolour the back copy and borderWidth set its stroke. The
 * setText overloads keep the two copies in step, and the getters report only the front text.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import net.bravara.android.playkids.animals.R;

public class MemotestBorderedTextView extends RelativeLayout {

	/**
	 * Its stroke width becomes the visible border around the front text.
	 */
	private CloudyTextView textShadow;
	private CloudyTextView text;
	
	public MemotestBorderedTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}
	
	public MemotestBorderedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	public MemotestBorderedTextView(Context context) {
		super(context);
		this.init(context);
	}

	private void init(Context context) {
		this.text = new CloudyTextView(context);
		this.textShadow = new CloudyTextView(context);
		this.clearAndAddViews();
		// The same 12 px outline that a layout without a border size gets.
		this.textShadow.getPaint().setStrokeWidth(12);
		this.textShadow.getPaint().setStyle(Paint.Style.STROKE);
	}

	private void init(Context context, AttributeSet attrs) {
		this.text = new CloudyTextView(context);
		this.textShadow = new CloudyTextView(context);
		this.clearAndAddViews();
		
		// The indices used below follow this array's order: 0 textSize, 1 textColor, 2 gravity.
		TypedArray appearance = context.obtainStyledAttributes(attrs, new int[] {
			android.R.attr.textSize,
			android.R.attr.textColor,
			android.R.attr.gravity
		});
		// Null when the layout gives no textColor, in which case both copies keep their defaults.
		ColorStateList color = appearance.getColorStateList(1);
		if (color != null) {
			this.text.setTextColor(color);
			this.textShadow.setTextColor(color);
		}
		// -1 marks an absent size; the value is already in pixels, so it is applied with
		// COMPLEX_UNIT_PX to avoid being scaled a second time.
		int textSize = appearance.getDimensionPixelSize(0, -1);
		if (textSize != -1) {
			this.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			this.textShadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		int gravity = appearance.getInt(2, -1);
		if (gravity != -1) {
			this.text.setGravity(gravity);
			this.textShadow.setGravity(gravity);
		}
		appearance.recycle();
		
		appearance = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.BorderedTextView, 0, 0);
		try {
			// Without borderColor, the back copy keeps the text colour set above, so the border
			// matches the text.
			if (appearance.hasValue(R.styleable.BorderedTextView_borderColor)) {
				this.textShadow.setTextColor(appearance.getColor(R.styleable.BorderedTextView_borderColor, -1));
			}
			// A missing, zero or negative width falls back to 12 px; e.g. a width of 4dp at
			// density 2 gives an 8 px stroke.
			int border = appearance.getDimensionPixelOffset(R.styleable.BorderedTextView_borderWidth, 0);
			if (border <= 0) {
				border = 12;
			}
			this.textShadow.getPaint().setStrokeWidth(border);
		} finally {
			appearance.recycle();
		}
		// The stroke width only widens the outline of the glyphs once the paint style is STROKE.
		this.textShadow.getPaint().setStyle(Paint.Style.STROKE);
	}

	/**
	 * The back copy is added first so it sits under the text added next; it spans the full width
	 * and is centred vertically, while the front text is centred in both directions.
	 */
	private void clearAndAddViews() {
		LayoutParams lp;
		
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL, TRUE);
		this.text.setBackgroundResource(android.R.color.transparent);
		this.textShadow.setBackgroundResource(android.R.color.transparent);
		this.addView(this.textShadow, lp);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT, TRUE);
		this.addView(this.text, lp);
	}

	public void setText(String text) {
		this.text.setText(text);
		this.textShadow.setText(text);
	}

	public void setText(CharSequence text) {
		this.text.setText(text);
		this.textShadow.setText(text);
	}

	public void setText(int textId) {
		this.text.setText(textId);
		this.textShadow.setText(textId);
	}

    /**
     * This is the front text's paint only, so changes to it do not reach the outlined copy.
     */
    public Paint getTextPaint() {
        return this.text.getPaint();
    }

    public float getTextSize() {
        return this.text.getTextSize();
    }
}
