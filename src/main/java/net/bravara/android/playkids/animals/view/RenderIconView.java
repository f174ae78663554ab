/*
 * Lays out a row-and-column arrangement of FigureIcon children, one per AnimalData, over a
 * transparent full-width button, and stacks optional overlays on top: a full-size dim image, a
 * centered ZooSuccessView and an arrow above a highlighted icon. The five-argument constructor
 * creates the button and icons and wires their listeners. onLayout measures and places every child
 * on each pass, choosing slot fractions from the icon count. highlightIcon, addSuccessImage and
 * addHighlightArrow each replace their overlay child and bring it to the front, leaving its
 * placement to the next layout pass. recycle, which also runs on detach, drops click listeners and
 * removes the button and overlays.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.data.AnimalData;

public class RenderIconView extends ViewGroup {

	/**
	 * Transparent hit area added as the first child, so it is drawn beneath the icons; set only by
	 * the five-argument constructor and nulled by recycle.
	 */
	public Button	button;

	/**
	 * Set by highlightIcon; onLayout anchors the arrow to this icon's laid-out position and skips
	 * the arrow while it is null.
	 */
	private FigureIcon					mHighlightedIcon;

	/**
	 * Null until addSuccessImage runs; each call removes the previous view and creates a new one.
	 */
	private ZooSuccessView				success;

	private ImageView					arrow;

	private ImageView					dim;

	private Context						mContext;

	/**
	 * Filled in data order by the five-argument constructor; stays null with the single-argument
	 * one.
	 */
	private ArrayList<FigureIcon>		icons;

	/**
	 * Returns the live list, so callers see and affect the same icons that onLayout positions.
	 */
	public ArrayList<FigureIcon> getIcons() {
		return icons;
	}

	/**
	 * Creates no button and no icons.
	 */
	public RenderIconView(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Registers the same listener on the button and on this group, so a touch on either reaches
	 * it; needs the button from the five-argument constructor.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		button.setOnTouchListener(l);
		super.setOnTouchListener(l);
	}

	/**
	 * Adds the button before the icons, giving it the lowest drawing order. A null click or touch
	 * listener is skipped and leaves that icon's default in place.
	 */
	public RenderIconView(Context context, ArrayList<AnimalData> datas, Bitmap smallIcon, OnClickListener clickListener, OnTouchListener touchListener) {
		super(context);
		this.mContext = context;
		// Touch Button
		this.icons = new ArrayList<FigureIcon>();
		button = new Button(getContext());
		this.addView(button);
		for (Iterator<AnimalData> iterator = datas.iterator(); iterator.hasNext();) {
			AnimalData data = iterator.next();
			FigureIcon iconView = new FigureIcon(context, smallIcon, data);
			this.addView(iconView);
			if (clickListener != null) {
				iconView.setOnClickListener(clickListener);
			}
			if (touchListener != null) {
				iconView.setOnTouchListener(touchListener);
			}
			icons.add(iconView);
		}
	}

	/**
	 * No onMeasure override is shown, so each child is measured here with AT_MOST specs sized as a
	 * fraction of this view's width, then placed with its bottom edge on a row baseline and
	 * centered on a column center. Example with width 1000, height 800 and two icons: width bound
	 * 500, centers at x 250 and 750, bottoms at y 600.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		FigureIcon iconView;
		final int measuredWidth = getMeasuredWidth();
		final int measuredHeight = getMeasuredHeight();
		// Lets children draw outside their own bounds.
		setClipChildren(false);
		int middleTopX = measuredWidth / 2;
		// Baseline at three quarters of the height, used by the one- and two-icon cases.
		int middleTopY = measuredHeight * 3 / 4;
		int bottomY;
		Iterator<FigureIcon> i = icons.iterator();
		// The button's top edge sits two of these heights above the baseline.
		int height = getResources().getDimensionPixelSize(R.dimen.multitouch_button_height);
		button.setBackgroundColor(Color.TRANSPARENT);
		int width = measuredWidth;
		button.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
		button.layout(middleTopX - 518, middleTopY - height * 2, middleTopX + 518, middleTopY * 2);
		// The default branch calls next() five times, so it needs at least five icons. Zero icons
		// throw NoSuchElementException, and icons after the fifth are never measured or laid out.
		switch (icons.size()) {
			// A single icon is centered horizontally and bounded by the full width.
			case 1: {
				iconView = i.next();
                width = measuredWidth;
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, middleTopY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, middleTopY);
				break;
			}
			// Two icons share one row, each bounded by half the width, centered at one and three
			// quarters of the width.
			case 2: {
				iconView = i.next();
				width = measuredWidth / 2;
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, middleTopY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, middleTopY);
				iconView = i.next();
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth * 3 / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, middleTopY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, middleTopY);
				break;
			}
			// One narrower icon on a top row at three fifths of the height, and two icons below on
			// a row at five sixths.
			case 3: {
				middleTopX = measuredWidth / 2;
				middleTopY = measuredHeight * 3 / 5;
				bottomY = measuredHeight * 5 / 6;
				iconView = i.next();
				// Integer math runs left to right: width 1000 gives 500, then 1500, then 375.
				width = measuredWidth / 2 * 3 / 4;
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, middleTopY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, middleTopY);
				iconView = i.next();
				width = measuredWidth / 2;
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, bottomY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, bottomY);
				iconView = i.next();
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth * 3 / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, bottomY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, bottomY);
				break;
			}
			// A two-by-two grid: the top row, at six elevenths of the height, is bounded by a
			// third of the width; the bottom row, at five sixths, by half the width. Height 1100
			// gives baselines 600 and 916.
			case 4: {
				middleTopX = measuredWidth / 2;
				middleTopY = measuredHeight * 6 / 11;
				bottomY = measuredHeight * 5 / 6;
				iconView = i.next();
				// Width 1000 gives 500, then 1000, then 333.
				width = measuredWidth / 2 * 2 / 3;
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, middleTopY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, middleTopY);
				iconView = i.next();
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth * 3 / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, middleTopY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, middleTopY);
				iconView = i.next();
				width = measuredWidth / 2;
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, bottomY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, bottomY);
				iconView = i.next();
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth * 3 / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, bottomY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, bottomY);
				break;
			}
			// Two icons on a top row at six elevenths of the height, one centered on a middle row
			// at seven elevenths, and two on a bottom row at five sixths.
			default: {
				middleTopX = measuredWidth / 2;
				middleTopY = measuredHeight * 6 / 11;
				bottomY = measuredHeight * 7 / 11;
				final int bottomY2 = measuredHeight * 5 / 6;
				iconView = i.next();
				width = measuredWidth / 2 * 2 / 3;
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, middleTopY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, middleTopY);
				iconView = i.next();
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth * 3 / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, middleTopY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, middleTopY);
				middleTopX = measuredWidth / 2;
				iconView = i.next();
				// Width 1000 gives 400; this bound carries over to the last two icons.
				width = measuredWidth / 2 * 4 / 5;
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, bottomY - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, bottomY);
				iconView = i.next();
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, bottomY2 - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, bottomY2);
				iconView = i.next();
				iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
				middleTopX = measuredWidth * 3 / 4;
				iconView.layout(middleTopX - iconView.getMeasuredWidth() / 2, bottomY2 - iconView.getMeasuredHeight(),
						middleTopX + iconView.getMeasuredWidth() / 2, bottomY2);
				break;
			}
		}

		// The dim overlay is given the full view bounds without being measured here.
		if (dim != null) {
			dim.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}

		if (success != null) {
			// A measure spec of 0 is UNSPECIFIED, so the view takes its natural size and is then
			// centered in this group.
			success.measure(0, 0);
			final int left = measuredWidth / 2 - success.getMeasuredWidth() / 2;
			final int top = measuredHeight / 2 - success.getMeasuredHeight() / 2;
			final int right = (measuredWidth / 2) + success.getMeasuredWidth() / 2;
			final int bottom = measuredHeight / 2 + success.getMeasuredHeight() / 2;
			success.layout(left, top, right, bottom);
		}
		// The icons are placed earlier in this method, so getLeft and getTop already hold this
		// pass's values. The arrow's left edge sits at the icon's horizontal center and its bottom
		// at the icon's top, so it extends up and to the right.
		if (arrow != null && mHighlightedIcon != null) {
			arrow.measure(0, 0);
			int left = mHighlightedIcon.getLeft() + mHighlightedIcon.getMeasuredWidth() / 2;
			int top = mHighlightedIcon.getTop() - arrow.getMeasuredHeight();
			int right = mHighlightedIcon.getLeft() + mHighlightedIcon.getMeasuredWidth() / 2 + arrow.getMeasuredWidth();
			int bottom = mHighlightedIcon.getTop();
			arrow.layout(left, top, right, bottom);
		}

	}

	/**
	 * The dim is brought to the front first and the icon after it, so the chosen icon is drawn
	 * above the dim while the other icons are drawn below it.
	 */
	public void highlightIcon(FigureIcon icon) {
		if (dim != null) {
			removeView(dim);
			dim = null;
		}
		dim = new ImageView(mContext);
		dim.setImageDrawable(getResources().getDrawable(R.drawable.dim_shape));
		addView(dim);
		dim.bringToFront();

		mHighlightedIcon = icon;
		mHighlightedIcon.bringToFront();
	}

	/**
	 * Shows the RESPONSE_OK figure.
	 */
	public void addSuccessImage() {
		addSuccessImage(ZooSuccessView.ZooSuccess.RESPONSE_OK);
	}

	/**
	 * Replaces any earlier success view, fills it with the given figure and attaches a fade-in
	 * animation.
	 */
	public void addSuccessImage(ZooSuccessView.ZooSuccess figure) {
		if (success != null) {
			removeView(success);
			success = null;
		}
		success = new ZooSuccessView(mContext);
		success.display(figure);
		addView(success);
		success.bringToFront();
		success.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
	}

	/**
	 * Replaces any earlier arrow; onLayout positions it only once highlightIcon has set an icon.
	 */
	public void addHighlightArrow() {
		if (arrow != null) {
			removeView(arrow);
			arrow = null;
		}
		arrow = new ImageView(mContext);
		arrow.setImageDrawable(getResources().getDrawable(R.drawable.zoo_wrong));
		addView(arrow);
		arrow.bringToFront();
		arrow.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.arrow_fade_rebound));
	}

	/**
	 * Icons stay children and stay in the list; only their click listeners are cleared, and each
	 * icon's own recycle is called.
	 */
	public void recycle() {
		for (FigureIcon icon : icons) {
			icon.setOnClickListener(null);
			icon.recycle();
		}
		if (button != null) {
			removeView(button);
			button = null;
		}
		if (success != null) {
			removeView(success);
			success = null;
		}
		if (arrow != null) {
			removeView(arrow);
			arrow = null;
		}
		if (dim != null) {
			removeView(dim);
			dim = null;
		}
	}

	/**
	 * Because recycle runs here, a view that is detached and then reattached has no button or
	 * overlays.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycle();
	}
}
