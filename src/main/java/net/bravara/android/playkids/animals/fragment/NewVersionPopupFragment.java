/*
 * Shows a popup announcing a newer app version; a tap anywhere on its content opens this app's
 * store page with a fixed referrer query. onResume records the popup as shown through
 * AppVersionChecker and adds a download arrow below the content once per view. onDestroyView drops
 * the arrow so that a recreated view gets a new one.
 */
package net.bravara.android.playkids.animals.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.AppVersionChecker;
import net.bravara.android.playkids.animals.util.LanguageManager;

public class NewVersionPopupFragment extends PopupFragment {
    private ImageView arrow;

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout layout) {
        View contentView = inflater.inflate(R.layout.new_version_fragment, layout, false);
        layout.addView(contentView);
        // The listener keeps the activity captured here, so it stays tied to the activity present
        // when the view was built.
        contentView.setOnClickListener(new ShowAppInStore(getActivity()));

        animalHeader.setImageResource(R.drawable.popup_header_animal_alert);

        LanguageManager languageManager = LanguageManager.getInstance(getActivity());
        TextView titleView = (TextView) contentView.findViewById(R.id.title);
        titleView.setText(languageManager.getLocalizedResource(R.string.new_version_title));
        titleView = (TextView) contentView.findViewById(R.id.description);
        titleView.setText(languageManager.getLocalizedResource(R.string.new_version_description));

        RelativeLayout.LayoutParams animLayout = (RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
        // Zeroes the other header margins and lowers the bottom one by the content's top padding.
        animLayout.setMargins(0, 0, 0, animLayout.bottomMargin - contentView.getPaddingTop());
        animalHeader.setLayoutParams(animLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        PlayKidsAnimalsApp app = (PlayKidsAnimalsApp) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName("Nueva-Version-Disponible");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        // The shown mark is recorded on every resume, not just the first.
        super.onResume();
        // mark as shown
        AppVersionChecker.haveShownPopup(getActivity());

        // The null check keeps repeated resumes from adding a second arrow to the same view.
        if(null == arrow) {
            arrow = new ImageView(getActivity());
            arrow.setImageResource(R.drawable.popup_download_new_version);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // A negative top margin of about a third of the arrow's height pulls it up over the
            // popup. A 300-pixel drawable gives -(int)100.5 = -100, and addBottomView then
            // subtracts twice the container's top margin.
            layoutParams.setMargins(0, -1 * (int)(arrow.getDrawable().getIntrinsicHeight() * 0.335), 0, 0);
            // RelativeLayout.TRUE enables the rule.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            addBottomView(arrow, layoutParams);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared along with the view, so the next onResume on a new view creates and adds a fresh
        // arrow.
        arrow = null;
    }

    private static class ShowAppInStore implements View.OnClickListener {
        private FragmentActivity activity;

        public ShowAppInStore(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The store URI is built from the running package name, so it follows whatever package
            // the app is installed under.
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id="+ activity.getPackageName() +
                    "&referrer=utm_source%3Dapplication%26utm_medium%3Dupdate-popup%26utm_campaign%3DApp%2520Update%2520Version%2520Popup"));
            activity.startActivity(intent);
        }
    }
}
