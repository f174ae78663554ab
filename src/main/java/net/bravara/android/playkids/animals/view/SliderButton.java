/*
 * A menu button that inflates an image, a bordered text label and a dim overlay, sizing the label
 * by the current app language. changeSlide shows a slider's drawable and localized name and paints
 * the text with a gradient picked by the slider's premium flag. dim and removeDim toggle the
 * overlay's visibility. reloadResources rebuilds the children and reapplies the last slide, so it
 * expects changeSlide to have run before it.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.playkids.animals.util.LanguageManager;

public class SliderButton extends RelativeLayout {

	private ImageView					image;
	private BorderedTextView			text;
	private MenuSliderFragment.Slider	currentSlider;
	private View						dim;

	public SliderButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SliderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SliderButton(Context context) {
		super(context);
		init(context);
	}

	/**
	 * All constructors call this; the view lookups rely on the ids in the inflated layout.
	 */
	public void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.slider_button, this);
		image = (ImageView) findViewById(R.id.button_image);
		text = (BorderedTextView) findViewById(R.id.button_text);
		dim = findViewById(R.id.dim);

		final int starterSize;
		// Language codes not listed here fall back to the default size; two codes share one size.
		switch (LanguageManager.getInstance(getContext()).getCurrentLanguage()) {
		case "tr_TR":
			starterSize = R.dimen.starter_size_tr;
			break;
		case "fil_PH":
			starterSize = R.dimen.starter_size_fil;
			break;
		case "it_IT":
			starterSize = R.dimen.starter_size_it;
			break;
		case "ru_RU":
			starterSize = R.dimen.starter_size_ru;
			break;
		case "vi_VN":
		case "ml_MY":
			starterSize = R.dimen.starter_size_vn;
			break;
		default:
			starterSize = R.dimen.starter_size;
		}
		text.setSize(getContext().getResources().getDimensionPixelSize(starterSize));
	}

	public void changeSlide(MenuSliderFragment.Slider newSlider) {
		currentSlider = newSlider;
		final Resources res = getContext().getResources();
		// Clears the old drawable before the new resource is set.
		image.setImageDrawable(null);
		image.setImageResource(newSlider.getDrawable());

		text.setText("");
		text.setText(LanguageManager.getInstance(getContext()).getLocalizedResource(newSlider.getName()));
		final int start;
		final int end;
		LinearGradient gradient;
		// Non-premium slides get the starter colors; premium slides get the regular text gradient
		// colors.
		if (newSlider != null && !newSlider.isPremium()) {
			start = R.color.starter_gradient_start;
			end = R.color.starter_gradient_end;
		} else {
			start = R.color.gradient_text_start;
			end = R.color.gradient_text_end;
		}
		// The gradient runs vertically from 0 to the text size and clamps beyond it, so the color
		// shifts from top to bottom across one line's height.
		gradient = new LinearGradient(0, 0, 0, text.getTextSize(), res.getColor(start), res.getColor(end), Shader.TileMode.CLAMP);
		text.getTextPaint().setShader(gradient);
	}

	public void dim() {
		dim.setVisibility(View.VISIBLE);

	}

	public void removeDim() {
		dim.setVisibility(View.GONE);

	}
	
	/**
	 * Removing the children first keeps a second inflated copy from being added next to the first.
	 */
	public void reloadResources() {
		removeAllViews();
		init(getContext());
		changeSlide(currentSlider);
	}
}
