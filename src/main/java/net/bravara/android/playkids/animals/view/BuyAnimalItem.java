/*
 * One offer card in the purchase popup. After inflating its layout it shows an animal picture, up
 * to two localized description lines, a price and a buy label. clearViews hides the descriptions
 * and price and shows the buy label. Each setter fills one field and makes it visible, so callers
 * clear first and then set only what they have.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.LanguageManager;

public class BuyAnimalItem extends RelativeLayout {
  private ImageView animalPicture;
  private TextView  primaryDescription;
  private TextView  secondaryDescription;
  private TextView  price;
  private TextView  buy;

  public BuyAnimalItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public BuyAnimalItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public BuyAnimalItem(Context context) {
    super(context);
    init(context);
  }

  protected void init(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.buy_popup_item, this, true);

    primaryDescription = (TextView) findViewById(R.id.description_primary);
    secondaryDescription = (TextView) findViewById(R.id.description_secondary);
    price = (TextView) findViewById(R.id.price);
    animalPicture = (ImageView) findViewById(R.id.item_icon);
    buy = (TextView) findViewById(R.id.buy);
    // The buy label is localized once, here, through LanguageManager.
    buy.setText(LanguageManager.getInstance(getContext()).getLocalizedResource(R.string.buy_popup_text));
    // Russian gets its own primary description size. COMPLEX_UNIT_PX is used because getDimension
    // already returns pixels.
    if ("ru_RU".equals(LanguageManager.getInstance(context).getCurrentLanguage())) {
      primaryDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.popup_description_ru));
    }
    clearViews();
  }

  public void clearViews() {
    primaryDescription.setVisibility(GONE);
    secondaryDescription.setVisibility(GONE);
    price.setVisibility(GONE);
    buy.setVisibility(VISIBLE);
  }

  public void setAnimalPicture(int pictureRes) {
    animalPicture.setImageResource(pictureRes);
  }

  /**
   * With a context, the id is resolved through LanguageManager. Without one, the plain resource id
   * is set directly.
   */
  public void setPrimaryDescription(int text) {
    if (getContext() != null) {
      primaryDescription.setText(LanguageManager.getInstance(getContext()).getLocalizedResource(text));
    } else {
      primaryDescription.setText(text);
    }
    primaryDescription.setVisibility(VISIBLE);
  }

  public void setSecondaryDescription(int text) {
    if (getContext() != null) {
      secondaryDescription.setText(LanguageManager.getInstance(getContext()).getLocalizedResource(text));
    } else {
      secondaryDescription.setText(text);
    }
    secondaryDescription.setVisibility(VISIBLE);
  }

  public void setPrice(String text) {
    price.setText(text);
    price.setVisibility(VISIBLE);
  }

  public void showBuy() {
    buy.setVisibility(VISIBLE);
  }

  public void hideBuy() {
    buy.setVisibility(GONE);
  }

  /**
   * Multiplying by 0 zeroes the buy label's bottom margin and the price's left and top margins
   * while keeping the others. The price also gets the full-price background. The casts require
   * both children to have RelativeLayout params in the inflated layout.
   */
  public void bigPackFix() {
    RelativeLayout.LayoutParams buyParams = (LayoutParams) buy.getLayoutParams();
    buyParams.setMargins(buyParams.leftMargin, buyParams.topMargin,
        buyParams.rightMargin, buyParams.bottomMargin * 0);
    buy.setLayoutParams(buyParams);

    price.setBackgroundResource(R.drawable.buy_full_prize_background);
    RelativeLayout.LayoutParams priceParams = (LayoutParams) price.getLayoutParams();
    priceParams.setMargins(priceParams.leftMargin * 0, priceParams.topMargin * 0,
        priceParams.rightMargin, priceParams.bottomMargin);
    price.setLayoutParams(priceParams);
  }
}
