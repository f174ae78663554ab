/*
 * Provides the shared popup frame. onCreateView inflates a root holding a content container, a
 * header image and a close button, then calls the subclass's setView to fill the container. Taps
 * on the close button or the root background, and back presses routed from MainActivity, all end
 * in closePopup, which pops the activity's back stack only while the popup is dismissable. The
 * popup registers itself as MainActivity's back-press listener on attach and clears that link on
 * detach. addBottomView, addLeftView and addRightView place extra views beside the container and
 * need onCreateView to have run.
 */
package net.bravara.android.playkids.animals.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.activity.main.OnBackPressedListener;

/**
 * Base class for any popup.
 */

public abstract class PopupFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {
    /**
     * Container for the popup content
     */
    protected FrameLayout layout;
    /**
     * Set in onCreateView and cleared in onDestroyView, so subclasses can use it only in between,
     * as their setView does.
     */
    protected ImageView animalHeader;
    /**
     * Can be changed before the view exists; onCreateView then applies the stored value to the
     * close button.
     */
    private boolean canClose = true;
    private ImageView closeButton;
    private RelativeLayout baseView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_fragment, container, false);
        baseView = (RelativeLayout) v;
        layout = (FrameLayout) v.findViewById(R.id.dialog_container);
        // A clickable container consumes taps on the content, so only taps on the surrounding root
        // reach the root's click listener and close the popup.
        layout.setClickable(true);

        animalHeader = (ImageView) v.findViewById(R.id.header);
        closeButton = (ImageView) v.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        if (canClose) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE to mantain layout positioning
            closeButton.setVisibility(View.INVISIBLE);
        }
        v.setOnClickListener(this);
        // Subclass content is added last, after the header and close button are found, so setView
        // can already change animalHeader.
        setView(inflater, layout);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only MainActivity forwards back presses, and the popup attached last replaces any
        // earlier one.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).listener = this;
        }
    }

    @Override
    public void onDetach() {
        FragmentActivity activity = getActivity();
        if (null != activity && activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            if (null != main && null != main.listener) {
                // Clears the link only if it still points to this popup, so a popup attached later
                // stays registered.
                if (equals(main.listener)) {
                    main.listener = null;
                }
            }
        }

        super.onDetach();
    }

    protected abstract void setView(LayoutInflater inflater, FrameLayout layout);

    public void addBottomView(View v, RelativeLayout.LayoutParams layoutParams) {
        // Places v below the container and subtracts twice the container's top margin from v's top
        // margin; a container top margin of 40 and a given top margin of -100 give -180.
        layoutParams.addRule(RelativeLayout.BELOW, layout.getId());
        // the parent is the entire popup, top margin _is_ the top of the dialog. reset margin.
        layoutParams.setMargins(layoutParams.leftMargin,
                layoutParams.topMargin - (2 * ((RelativeLayout.LayoutParams) layout.getLayoutParams()).topMargin),
                layoutParams.rightMargin, layoutParams.bottomMargin);
        baseView.addView(v);
        v.setLayoutParams(layoutParams);
    }

    public void addLeftView(View v, RelativeLayout.LayoutParams layoutParams) {
        // Places v left of the container and subtracts the container's right margin from v's right
        // margin. addRightView mirrors this with the left margins.
        layoutParams.addRule(RelativeLayout.LEFT_OF, layout.getId());
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                layoutParams.rightMargin - (1 * ((RelativeLayout.LayoutParams) layout.getLayoutParams()).rightMargin),
                layoutParams.bottomMargin);
        baseView.addView(v);
        v.setLayoutParams(layoutParams);
    }

    public void addRightView(View v, RelativeLayout.LayoutParams layoutParams) {
        layoutParams.addRule(RelativeLayout.RIGHT_OF, layout.getId());
        layoutParams.setMargins(layoutParams.leftMargin - (1 * ((RelativeLayout.LayoutParams) layout.getLayoutParams()).leftMargin),
                layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        baseView.addView(v);
        v.setLayoutParams(layoutParams);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The content views are removed and the references cleared; a later onCreateView sets them
        // again.
        if (null != layout) {
            layout.removeAllViews();
        }
        layout = null;
        animalHeader = null;
    }

    public void setDismissable(boolean dismissable) {
        setDismissable(dismissable, false);
    }

    /**
     * forceVisible shows the button without making the popup closable. closePopup still checks
     * canClose, so taps on the button then do nothing.
     */
    public void setDismissable(boolean dismissable, boolean forceVisible) {
        canClose = dismissable;
        if (null != closeButton) {
            if (canClose || forceVisible) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        closePopup();
    }

    @Override
    public boolean onBackPressed() {
        closePopup();
        // Reports true even when canClose is false and nothing was popped.
        return true;
    }

    /**
     * Pops the activity's back stack if this popup can be closed.
     */
    protected void closePopup() {
        // Does nothing once detached or while the popup is not dismissable.
        if (null != getActivity() && canClose) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
