/*
 * Builds a name banner from the table_name layout, made of two stacked TextViews showing the same
 * text. The front view is filled with a vertical colour gradient, while the shadow view is drawn
 * as a 10-pixel stroke, giving an outline. For the ru_RU language, both views get the text size
 * from the museum_tablename_ru dimension. setName writes the upper-cased name into both views, and
 * click listeners go only to the front text view.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.LanguageManager;

public class NameBanner extends RelativeLayout {

	private TextView text;
	private TextView textShadow;

	public NameBanner(Context context) {
		super(context);
		init(context);
	}

	public NameBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NameBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.table_name, this);
		text = (TextView) findViewById(R.id.table_name);
		textShadow = (TextView) findViewById(R.id.table_name_shadow);

        Resources res = context.getResources();
        Shader textShader = new LinearGradient(0, 0, 0, text.getTextSize(), 
        		res.getColor(R.color.gradient_text_start), res.getColor(R.color.gradient_text_end), 
        		Shader.TileMode.CLAMP);
		// Both views must get the same size, or the stroked outline would no longer line up with
		// the filled text.
		String language = LanguageManager.getInstance(getContext()).getCurrentLanguage();
		switch (language) {
			case "ru_RU":
				int textSize = getResources().getDimensionPixelSize(R.dimen.museum_tablename_ru);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				textShadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				break;
		}
        text.getPaint().setShader(textShader);
        
        textShadow.getPaint().setStyle(Paint.Style.STROKE);
        textShadow.getPaint().setStrokeWidth(10);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		text.setOnClickListener(l);
	}

	public void setName(String name) {
		// Upper-casing with a fixed English locale gives the same result on every device language,
		// and both views get identical strings so they stay aligned.
		text.setText(name.toUpperCase(Locale.ENGLISH));
		textShadow.setText(name.toUpperCase(Locale.ENGLISH));
	}
}
