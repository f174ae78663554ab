/*
 * Purchase popup panel with two BuyAnimalItem slots, a left one and a bottom one with a discount
 * badge. Callers describe each offer with an AnimalItem and pass it, with a click listener, to
 * setLeftAnimal or setBottomAnimal. The AnimalItem holds an image, optional description resource
 * ids and a level name used for the price lookup. Those setters reset the slot, fill it and make
 * it visible. clearViews returns the panel to its empty state.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.PurchasesManager;

public class BuyAnimalComponent extends RelativeLayout {
  private BuyAnimalItem leftAnimal;
  private BuyAnimalItem bottomAnimal;
  private ImageView     bottomAnimalDiscount;

  public BuyAnimalComponent(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public BuyAnimalComponent(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public BuyAnimalComponent(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with attachToRoot true adds the layout's children to this view, so the
    // findViewById calls below can find them.
    inflater.inflate(R.layout.buy_popup_component, this, true);

    leftAnimal = (BuyAnimalItem) findViewById(R.id.left_animal);
    bottomAnimal = (BuyAnimalItem) findViewById(R.id.bottom_animal);
    bottomAnimalDiscount = (ImageView) findViewById(R.id.pack_discount);

    clearViews();
  }

  public void clearViews() {
    // The left slot is GONE and takes no space, while the bottom slot is only INVISIBLE and keeps
    // its place. The bottom picture goes back to the pack image.
    leftAnimal.setVisibility(GONE);
    bottomAnimal.setVisibility(INVISIBLE);
    bottomAnimal.setAnimalPicture(R.drawable.buy_pack_all);
    bottomAnimalDiscount.setVisibility(INVISIBLE);
  }

  public void setLeftAnimal(BuyAnimalComponent.AnimalItem animal, View.OnClickListener listener) {
    changeView(animal, leftAnimal, true, listener);
  }

  public void setBottomAnimal(BuyAnimalComponent.AnimalItem animal, View.OnClickListener listener) {
    changeView(animal, bottomAnimal, false, listener);
    // The discount badge appears only once a bottom offer is set, and clearViews hides it again.
    bottomAnimalDiscount.setVisibility(VISIBLE);
  }

  /**
   * A description id of 0 means no line, so that TextView stays hidden after animal.clearViews. An
   * empty price string likewise leaves the price hidden. buyVisible shows the buy label for the
   * left slot and hides it for the bottom one.
   */
  private void changeView(BuyAnimalComponent.AnimalItem data, BuyAnimalItem animal, boolean buyVisible, View.OnClickListener listener) {
    animal.clearViews();
    animal.setAnimalPicture(data.animalImage);
    if (data.firstLineDescription != 0) {
      animal.setPrimaryDescription(data.firstLineDescription);
    }
    if (data.secondLineDescription != 0) {
      animal.setSecondaryDescription(data.secondLineDescription);
    }
    String price = data.getPrice(getContext());
    if (!"".equals(price)) {
      animal.setPrice(price);
    }
    if (buyVisible) {
      animal.showBuy();
    } else {
      animal.hideBuy();
    }
    animal.setOnClickListener(listener);
    animal.setVisibility(VISIBLE);
  }

  /**
   * Setters return this so an offer can be built in one chain, e.g. new AnimalItem(img,
   * small).setLevelName(name).setFirstLineDescription(res).
   */
  public static class AnimalItem {
    public String levelName;
    public int    animalImageSmall;
    public int    animalImage;
    public int    firstLineDescription;
    public int    secondLineDescription;

    public AnimalItem(int animalImage, int animalImageSmall) {
      this.animalImage = animalImage;
      this.animalImageSmall = animalImageSmall;
      firstLineDescription = 0;
      secondLineDescription = 0;
    }

    public BuyAnimalComponent.AnimalItem setFirstLineDescription(int firstLineDescription) {
      this.firstLineDescription = firstLineDescription;
      return this;
    }

    public BuyAnimalComponent.AnimalItem setSecondLineDescription(int secondLineDescription) {
      this.secondLineDescription = secondLineDescription;
      return this;
    }

    /**
     * The price is fetched from PurchasesManager each time it is called, keyed by levelName.
     * levelName is null unless setLevelName was called.
     */
    public String getPrice(Context context) {
      PurchasesManager purchasesManager = PurchasesManager.getInstance(context);
      return purchasesManager.getPriceForItem(levelName);
    }

    public BuyAnimalComponent.AnimalItem setLevelName(String levelName) {
      this.levelName = levelName;
      return this;
    }
  }
}
