/*
 * Builds a borderless exit confirmation dialog whose title and yes/no labels come from
 * LanguageManager, with a separate title size under the Hindi locale. Pressing yes hands the
 * owning activity to a RatePopup and lets AppRater decide whether to show it. The activity is
 * finished only when that call returns false. Either button then dismisses the dialog.
 */
package net.bravara.android.playkids.animals.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.fragment.RatePopup;
import net.bravara.android.playkids.animals.util.AppRater;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;

/**
 * Custom dialog to show exit confirmation.
 */
public class ExitApplicationDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept so a yes click can finish this activity or pass it to the rate popup.
     */
    public FragmentActivity activity;

    public ExitApplicationDialog(FragmentActivity activity) {
        super(activity,R.style.ExitDialogTheme);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.exit_menu);

        LanguageManager instance = LanguageManager.getInstance(getContext());
        BorderedTextView title = (BorderedTextView) findViewById(R.id.exit_title);
        title.setText(instance.getLocalizedResource(R.string.exit_title));

            // Only the "hi_IN" language code swaps in its own title size; every other code keeps
            // the size set by the layout.
            String lang = LanguageManager.getInstance(getContext()).getCurrentLanguage();
            switch (lang) {
                case "hi_IN":
                    title.setSize(getContext().getResources().getDimensionPixelSize(R.dimen.exit_tittle_in));
                    break;
            }


        TextView buttonYes = (TextView) findViewById(R.id.yes);
        buttonYes.setText(instance.getLocalizedResource(R.string.yes));
        buttonYes.setOnClickListener(this);

        TextView buttonNo = (TextView) findViewById(R.id.no);
        buttonNo.setText(instance.getLocalizedResource(R.string.no));
        buttonNo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.yes) {
            RatePopup dialog = new RatePopup (); // Custom app rate popup
            dialog.setActivity(activity);

            // Finish only when the rate popup is not shown
            if (!AppRater.showRateDialogIfShould(activity, dialog))
                activity.finish();
        }

        // Runs for both buttons, so no only closes the dialog, and yes closes it even while the
        // rate popup is shown.
        dismiss();
    }
}
