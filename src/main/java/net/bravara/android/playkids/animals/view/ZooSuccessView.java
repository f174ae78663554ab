/*
 * Shows a result image with up to two localized texts, each painted with the same vertical color
 * gradient. display reads the image and string ids from a ZooSuccess constant, where a text id of
 * 0 means that text is hidden. The bottom text goes into a separate banner view for
 * LEVEL_UP_RANDOM. Detaching removes all children, while the fields keep their references.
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
import net.bravara.android.playkids.animals.util.LanguageManager;

public class ZooSuccessView extends RelativeLayout {

	private ImageView				image;
	private BorderedTextView		textBottom;
	private BorderedTextView		textTop;
	private BorderedTextView		textBanner;

	public ZooSuccessView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ZooSuccessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZooSuccessView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.zoo_success, this);
		image = (ImageView) findViewById(R.id.button_image);
		textTop = (BorderedTextView) findViewById(R.id.button_text_top);
		textBottom = (BorderedTextView) findViewById(R.id.button_text_bottom);
		textBanner = (BorderedTextView) findViewById(R.id.button_text_banner);
	}

	public void display(ZooSuccessView.ZooSuccess success) {
		LanguageManager lang = LanguageManager.getInstance(getContext());
		final Resources res = getContext().getResources();
		image.setImageDrawable(null);
		image.setImageResource(success.getImage());

		// A zero id hides the top text; the LEVEL_UP_3 to LEVEL_UP_5 figures use this and show
		// only their bottom text.
		if (success.getTextTop() > 0) {
			textTop.setVisibility(View.VISIBLE);
			textTop.setText(lang.getLocalizedResource(success.getTextTop()));
			applyGradient(res, textTop);
		} else {
			textTop.setVisibility(View.GONE);
		}

		// Hiding both views first keeps text from an earlier display call from showing when the
		// view is reused.
		textBottom.setVisibility(View.GONE);
		textBanner.setVisibility(View.GONE);
		if (success.getTextBottom() > 0) {
			BorderedTextView tv = textBottom;
			// For LEVEL_UP_RANDOM the bottom text is shown in the banner view, and the bottom view
			// stays hidden.
			if (success.equals(ZooSuccessView.ZooSuccess.LEVEL_UP_RANDOM))
				tv = textBanner;
			tv.setVisibility(View.VISIBLE);
			tv.setText(lang.getLocalizedResource(success.getTextBottom()));
			applyGradient(res, tv);
		}

	}

	/**
	 * The same start and end colors are used for every text; the gradient spans the view's text
	 * size.
	 */
	private void applyGradient(Resources res, BorderedTextView tv) {
		LinearGradient gradient;
		gradient = new LinearGradient(0, 0, 0, tv.getTextSize(), res.getColor(R.color.gradient_text_start), res.getColor(R.color.gradient_text_end),
				Shader.TileMode.CLAMP);
		tv.getTextPaint().setShader(gradient);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeAllViews();
	}

	/**
	 * Each constant pairs a drawable with a top and a bottom string id.
	 */
	public enum ZooSuccess {
		RESPONSE_OK(R.drawable.zoo_success, R.string.well_done),
		LEVEL_UP_3(R.drawable.zoolevelup_3, 0, R.string.trivia_animals),
		LEVEL_UP_4(R.drawable.zoolevelup_4, 0, R.string.trivia_animals),
		LEVEL_UP_5(R.drawable.zoolevelup_5, 0, R.string.trivia_animals),
		LEVEL_UP_SOUNDS(R.drawable.zoolevelup_sounds, R.string.trivia_sounds),
		LEVEL_UP_RANDOM(R.drawable.zoolevelup_random, R.string.trivia_animals_sounds, R.string.tiger);
		
		private int image;
		private int textTop;
		private int textBottom;

		/**
		 * Constants built with two ids have no bottom text, since it is stored as 0.
		 */
		private ZooSuccess(int image, int textTop) {
			this(image, textTop, 0);
		}

		private ZooSuccess(int image, int textTop, int textBottom) {
			this.image = image;
			this.textTop = textTop;
			this.textBottom = textBottom;
		}

		public int getImage() {
			return image;
		}

		public int getTextTop() {
			return textTop;
		}

		public int getTextBottom() {
			return textBottom;
		}

	}
}
