/*
 * Image button for one animal that switches between the normal and alternative bitmaps from its
 * AnimalData and records which one is showing. Each switch recycles the bitmap it set last, and so
 * does detaching from the window.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import net.bravara.android.playkids.animals.data.AnimalData;

public class AnimalImageButton extends TouchHighlightImageButton {
  /**
   * Only the constructor taking AnimalData sets this, so the display methods need that
   * constructor.
   */
  private AnimalData mItemData;
  private boolean    imageIsActive;
  private Bitmap     currentBitmap;

  public AnimalData getItemData() {
    return mItemData;
  }

  public AnimalImageButton(Context context, AnimalData itemData) {
    super(context);
    mItemData = itemData;
    imageIsActive = false;
  }

  public AnimalImageButton(Context context) {
    super(context);
  }

  public AnimalImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AnimalImageButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public boolean isCurrentActive() {
    return imageIsActive;
  }

  public void setCurrentActive(boolean state) {
    imageIsActive = state;
  }

  /**
   * Recycles the previous bitmap before loading the next one, so at most one bitmap from this
   * button is alive at a time.
   */
  public void displayNormalImage() {
    recycle();
    setCurrentActive(false);
    setImageBitmap(currentBitmap = mItemData.getImage());
  }

  public void displayAlternativeImage() {
    recycle();
    setCurrentActive(true);
    setImageBitmap(currentBitmap = mItemData.getImageAlt());
  }

  public void recycle() {
    // Nulling the field after recycling makes a second call do nothing, so one bitmap is never
    // recycled twice.
    if (currentBitmap != null) {
      currentBitmap.recycle();
      currentBitmap = null;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    recycle();
  }
}
