/*
 * Shows the languages from LanguageManager as rows with a flag, a name and an arrow, both in the
 * collapsed view and in the dropdown. getView and getDropDownView share one renderer. It reuses
 * rows through a tagged view holder, hides the arrow and widens rows in the dropdown, can swap in
 * long labels for the two Spanish variants, and dims languages that are not native when there is
 * no internet.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.view.CloudyTextView;

public class LanguageAdapter extends ArrayAdapter<LanguageManager.Language> {

    private LayoutInflater inflater;

    private boolean isLargeText = false;

    private boolean hasInternet;

    public LanguageAdapter(Context context, boolean hasInternet) {
        // Resource id 0 is passed because renderView inflates the rows itself instead of
        // ArrayAdapter.
        super(context, 0);
        this.hasInternet = hasInternet;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LanguageManager languageManager = LanguageManager.getInstance(context);
        for (LanguageManager.Language language : languageManager.getLanguageList()) {
            add(language);
        }
    }

    public LanguageAdapter(Context context) {
        // With no connectivity flag given, internet is assumed, so no language is dimmed.
        this(context, true);
    }

    public void setLargeText(boolean isLargeText) {
        this.isLargeText = isLargeText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return renderView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return renderView(position, convertView, parent, true);
	}

    private View renderView(int position, View convertView, ViewGroup parent, boolean floating) {

		LanguageViewHolder holder;

		// A recycled view is reused only if it carries this adapter's holder; any other view is
		// replaced with a freshly inflated row.
		if (convertView==null || !(convertView.getTag() instanceof LanguageViewHolder)) {
			convertView = inflater.inflate(R.layout.language_select_item, parent, false);
			holder = new LanguageViewHolder(convertView);

            // Dropdown rows stretch to the parent width, while collapsed rows keep the width set
            // in the layout.
            if (floating) {
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

			convertView.setTag(holder);
		} else {
			holder = (LanguageViewHolder)convertView.getTag();
		}

        LanguageManager.Language language = getItem(position);

        holder.name.setFontLanguage(language.code);
        // The plain name is set on every bind, so a recycled row that showed a long Spanish label
        // does not keep it.
        holder.name.setText(language.name);
        if (isLargeText) {
            if ("es_MX".equals(language.code)) {
                holder.name.setText("ESPAÑOL (LATINO)");
            } else if ("es_ES".equals(language.code)) {
                holder.name.setText("ESPAÑOL (ESPAÑA)");
            }
        }

		holder.flag.setImageResource(language.flagResource);

        if (!floating) {
            holder.arrow.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the arrow's space in the row layout.
            holder.arrow.setVisibility(View.INVISIBLE);
        }

        // setAlpha exists only from Honeycomb on, and both branches set alpha so a recycled row
        // never keeps an earlier dimming.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if ( !hasInternet && !LanguageManager.NATIVE_LANGUAGES.contains(language.code)) {
                holder.name.setAlpha(0.5f);
                holder.flag.setAlpha(0.5f);
            } else {
                holder.name.setAlpha(1f);
                holder.flag.setAlpha(1f);
            }
        }

		return convertView;
	}

	/**
	 * Looks up the three child views once per inflated row, so rebinding a row skips findViewById.
	 */
	private static class LanguageViewHolder {

        private CloudyTextView name;
		private ImageView flag;
        private ImageView arrow;

		public LanguageViewHolder(View view) {
			name = (CloudyTextView)view.findViewById(R.id.name);
			flag = (ImageView)view.findViewById(R.id.flag);
            arrow = (ImageView)view.findViewById(R.id.arrow);
		}

	}

}
