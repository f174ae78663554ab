/*
 * Shows a popup frame whose inner content comes from subclasses through setView, with a close
 * button and a tappable background around it. onCreateView inflates the frame, hooks the close
 * button and the background to onClick, and then asks the subclass to fill the inner container.
 * Closing goes through closePopup, which pops the back stack only while canClose is true. While
 * attached to a MainActivity the fragment is that activity's back-press listener, so the Back key
 * also goes through closePopup.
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

public abstract class PremiumPackageFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {

	private ImageView closeButton;
	private RelativeLayout baseView;
	protected FrameLayout layout;
	protected ImageView animalHeader;

	/**
	 * Read by onCreateView and closePopup; setDismissable changes it before or after the view
	 * exists.
	 */
	private boolean canClose = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.premium_package, container, false);
		baseView = (RelativeLayout) view;
		layout = (FrameLayout) view.findViewById(R.id.dialog_container);
		// A clickable container takes taps inside the dialog, so they don't reach the background
		// listener below and close the popup.
		layout.setClickable(true);
		animalHeader = (ImageView) view.findViewById(R.id.header);
		closeButton = (ImageView) view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		if (canClose) {
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.INVISIBLE);
		}
		// Taps on the background outside the dialog close the popup through onClick.
		view.setOnClickListener(this);

		setView(inflater, layout);
		// Children added by setView need a new layout pass before the frame is shown.
		layout.requestLayout();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MainActivity) {
			MainActivity a = (MainActivity) activity;
			// Back presses in MainActivity now reach onBackPressed.
			a.listener = this;
		}
	}
	
	public void onDetach() {
		FragmentActivity a = getActivity();
		if (a != null && a instanceof MainActivity){
			MainActivity main = (MainActivity) a;
			// The field is cleared only if it still points here, so a listener that another
			// fragment set later is kept.
			if (main.listener != null && this.equals(main.listener)){
				main.listener = null;
			}
		}
		super.onDetach();
	};

	protected abstract void setView(LayoutInflater inflater,
			FrameLayout container);

	/**
	 * The add*View methods need the view from onCreateView and must run before onDestroyView,
	 * which clears layout. The given margin is offset by the container's own margin. Example:
	 * container topMargin 20 and v topMargin 0 gives -40.
	 */
	public void addBottomView(View v, RelativeLayout.LayoutParams layoutParams) {
		layoutParams.addRule(RelativeLayout.BELOW, layout.getId());
		layoutParams.setMargins(layoutParams.leftMargin,
				layoutParams.topMargin - 2
						* ((RelativeLayout.LayoutParams) layout
								.getLayoutParams()).topMargin, layoutParams.rightMargin,
				layoutParams.bottomMargin);
		baseView.addView(v);
		v.setLayoutParams(layoutParams);
	}

	public void addLeftView(View v, RelativeLayout.LayoutParams layoutParams) {
		layoutParams.addRule(RelativeLayout.LEFT_OF, layout.getId());
		layoutParams.setMargins(layoutParams.leftMargin,
				layoutParams.topMargin,
				layoutParams.rightMargin - 1
						* ((RelativeLayout.LayoutParams) layout
								.getLayoutParams()).rightMargin, layoutParams.bottomMargin);
		baseView.addView(v);
		v.setLayoutParams(layoutParams);
	}

	public void addRightView(View v, RelativeLayout.LayoutParams layoutParams) {
		layoutParams.addRule(RelativeLayout.RIGHT_OF, layout.getId());
		layoutParams.setMargins(layoutParams.leftMargin
				- 1
				* ((RelativeLayout.LayoutParams) layout.getLayoutParams()).leftMargin,
				layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
		baseView.addView(v);
		v.setLayoutParams(layoutParams);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (layout != null)
			layout.removeAllViews();
		// closeButton and baseView keep their references; only the container and the header are
		// dropped.
		layout = null;
		animalHeader = null;
	}

	public void setDismissable(boolean canClose) {
		this.setDismissable(canClose, false);
	}

	/**
	 * With updateUI true the button is shown even when closing is off, but closePopup still
	 * refuses to close. Before onCreateView only the flag is stored.
	 */
	public void setDismissable(boolean canClose, boolean updateUI) {
		this.canClose = canClose;
		if (closeButton != null) {
			if (canClose || updateUI)
				closeButton.setVisibility(View.VISIBLE);
			else
				closeButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		closePopup();
	}

	@Override
	public boolean onBackPressed() {
		closePopup();
		return true;
	}

	protected void closePopup() {
		if (getActivity() != null) {
			if (canClose)
				getActivity().getSupportFragmentManager().popBackStack();
		}
	}

}
