/*
 * Memory-game card image that shows either a back resource or a front built from the card blank
 * with the animal bitmap inset on top. A flip plays to_middle, swaps the image when it ends, then
 * plays from_middle, and then runs the optional callback. A card with no parent swaps at once and
 * calls back synchronously. The animal bitmap is held only weakly, and detaching clears it
 * together with any animation listener.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.SoundPlayer;

public class CardView extends ImageView {
  private boolean showingFront = true;
  private int cardBack;
  /**
   * Weak, so the card does not keep the bitmap alive; the front layer is built from whatever get()
   * returns, which may be null.
   */
  private WeakReference<Bitmap> animalImage;

  public CardView(Context context) {
    super(context);
    init(context);
  }

  public CardView(Context context, AttributeSet attrs) {
    super(context,attrs);
    init(context);
  }

  public CardView(Context context, AttributeSet attrs, int defStyle) {
    super(context,attrs,defStyle);
    init(context);
  }

  private void init(Context context) {
    setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  /**
   * A card always starts face down here: the back resource is shown and showingFront is false.
   */
  public void setCardInfo(int back, Bitmap animal) {
    cardBack = back;
    showingFront = false;
    setImageResource(back);
    animalImage = new WeakReference<>(animal);
  }

  public boolean isShowingFront() {
    return showingFront;
  }

  public void flipCardFront(Runnable onEnd) {
    // showingFront is set before animating, so isShowingFront reports the target side during the
    // flip. The flip sound plays only when turning to the front.
    showingFront = true;
    SoundPlayer.getInstance(getContext()).playSound(R.raw.memotest_flip_card);
    animateCard(true, onEnd);
  }

  public void flipCardBack(Runnable onEnd) {
    showingFront = false;
    animateCard(false, onEnd);
  }

  private void animateCard(final boolean front, final Runnable onEnd) {
    // With no parent nothing is on screen to animate, so the image and callback are applied
    // immediately.
    if (getParent() == null) {
      changeImage(front);
      if (onEnd != null) {
        onEnd.run();
      }
    } else {
      if (this.getHandler() == null) {
        requestLayout();
      }
      final Animation toMiddle = AnimationUtils.loadAnimation(getContext(), R.anim.to_middle);
      toMiddle.setAnimationListener(new onAnimationEnd() {
        @SuppressWarnings("deprecation")
        @Override
        public void onAnimationEnd(Animation animation) {
          // The image swap happens between the two halves of the flip, when to_middle ends.
          changeImage(front);

          Animation fromMiddle = AnimationUtils.loadAnimation(getContext(),R.anim.from_middle);
          fromMiddle.setAnimationListener(new onAnimationEnd() {
            @Override
            public void onAnimationEnd(Animation animation) {
              if (onEnd != null) {
                onEnd.run();
              }
            }
          });
          startAnimation(fromMiddle);
        }
      });
      startAnimation(toMiddle);
    }
  }

  private void changeImage(boolean front) {
    // The front needs a bitmap from setCardInfo. Without one, or when turning to the back, the
    // cardBack resource is shown.
    if (front && animalImage != null) {
      showingFront = true;

      Drawable[] layers = new Drawable[2];
      layers[0] = getResources().getDrawable(R.drawable.card_back_blank);
      layers[1] = new BitmapDrawable(getResources(), animalImage.get());

      LayerDrawable layerDrawable = new LayerDrawable(layers);
      // Insets are in pixels: 2 on every side for the blank card and 22 for the animal, so the
      // picture sits inside the card's edge.
      layerDrawable.setLayerInset(0, 2, 2, 2, 2);
      layerDrawable.setLayerInset(1, 22, 22, 22, 22);
      setImageDrawable(layerDrawable);
    } else {
      showingFront = false;
      setImageResource(cardBack);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    destroy();
    super.onDetachedFromWindow();
  }

  /**
   * After this, animalImage is null, so a later flip to the front shows the back. Removing the
   * animation's listener stops a pending flip callback from firing after detach.
   */
  public void destroy() {
    if (animalImage != null) {
      setImageDrawable(null);
      animalImage.clear();
      animalImage = null;
    }
    if (getAnimation() != null) {
      getAnimation().setAnimationListener(null);
      setAnimation(null);
    }
  }

  /**
   * Adapter that empties the start and repeat callbacks, leaving only onAnimationEnd to implement.
   */
  private static abstract class onAnimationEnd implements Animation.AnimationListener {
    public abstract void onAnimationEnd(Animation animation);

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
  }
}
