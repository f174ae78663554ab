/*
 * An image button with no background or padding that turns its image grayscale while pressed. It
 * can also be dimmed with a color filter, which makes it unclickable. While it is dimmed, press
 * changes leave the dim filter in place.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;

import net.bravara.android.playkids.animals.R;

public class TouchHighlightImageButton extends ImageButton {

	private int		dimColor;
	private boolean	dimmed	= false;

	@SuppressWarnings("unused")
	public TouchHighlightImageButton(Context context) {
		super(context);
		init();
	}

	public TouchHighlightImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TouchHighlightImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The dim color is read once, here, from resources.
	 */
	protected void init() {
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, 0);
		setScaleType(ScaleType.CENTER_INSIDE);
		this.dimColor = getContext().getResources().getColor(R.color.popup_window_overlay);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (!isDimmed()) {
			if (isPressed()) {
				desaturate();
			} else {
				clearColorFilter();
			}
		}
	}

	public void desaturate() {
		ColorMatrix matrix = new ColorMatrix();
		// A saturation of 0 turns every color into gray.
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		setColorFilter(filter);

	}

	public void dim() {
		// The single-color filter is applied with SRC_ATOP, tinting only the image's opaque
		// pixels.
		setColorFilter(dimColor);
		dimmed = true;
        setClickable(false);
	}

	public void removeDim() {
		clearColorFilter();
		dimmed = false;
        setClickable(true);
	}

	public boolean isDimmed() {
		return dimmed;
	}
}
