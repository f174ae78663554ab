/*
 * TextView that swaps in a language-specific font whenever it is given a null typeface. The font
 * is chosen from the view's language, which defaults to LanguageManager's current one. Vietnamese
 * uses a bundled asset. Several languages use a font file from the downloaded language pack once
 * its GENERAL level is present, and any other case uses the default asset. Loaded typefaces are
 * cached by name in a static table shared by all instances. The last chosen one is kept in static
 * fields, so repeated requests for the same font skip the table.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.Hashtable;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.LanguageManager;

public class CloudyTextView extends TextView {
  private static final String RU_FONT = "/ru_RU/ariblk.ttf";
  private static final String JP_FONT = "/ja_JP/Boku2-Regular.otf";
  private static final String IN_FONT = "/hi_IN/mangalb.ttf";
  private static final String CN_FONT = "/zh_CN/mini-jian-yihei.ttf";
  private static final String TR_FONT = "/tr_TR/arial-black.ttf";
  private static final String DEFAULT_FONT = "CloudyWithaChanceofLove.ttf";
  private static final String VN_FONT = "Roboto-Bold.ttf";

  /**
   * Name of the font tfRegular was loaded for; shared by every instance.
   */
  private static String currentFont = "";
  private String                                      language;
  private static final  Hashtable<String, Typeface> cache = new Hashtable<>();
  private static Typeface tfRegular;

  public CloudyTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CloudyTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CloudyTextView(Context context) {
    super(context);
  }

  @Override
  public void setTypeface(Typeface tf) {
    super.setTypeface(getCloudyTypeFace(tf));
  }

  @Override
  public void setTypeface(Typeface tf, int style) {
    super.setTypeface(getCloudyTypeFace(tf), style);
  }

  private Typeface getCloudyTypeFace(Typeface tf) {
    // A non-null typeface is used as given. In edit mode the method returns without touching
    // LanguageManager.
    if(tf != null || isInEditMode()) {
      return tf;
    } else {
      String lang = getFontName();
      // Reloads when the chosen font name changes. If get() failed, tfRegular stays null and the
      // next call retries.
      if(tfRegular == null || !currentFont.equals(lang)) {
        currentFont = lang;
        tfRegular = get(getContext(), currentFont);
      }
      tf = tfRegular;
      return tf;
    }
  }

  private String getFontName() {
    LanguageManager lm = LanguageManager.getInstance(getContext());
    // The language is read once per view and kept; setFontLanguage replaces it.
    if(language == null) {
      this.language = lm.getCurrentLanguage();
    }

    String font;
    if (language.equals("vi_VN"))
      return VN_FONT;
    // Pack fonts are chosen only when the language's GENERAL level is downloaded; ru_RU without
    // it, for example, gets DEFAULT_FONT.
    if (lm.isLanguageLevelDownloaded(language, LanguageManager.Level.GENERAL))
      switch (language) {
        case "ru_RU":
          return RU_FONT;
        case "hi_IN":
          return IN_FONT;
        case "ja_JP":
          return JP_FONT;
        case "zh_CN":
          return CN_FONT;
        case "tr_TR":
          return TR_FONT;
        default:
          font = DEFAULT_FONT;
      }
    else
      font = DEFAULT_FONT;
    return font;
  }

  public void setFontLanguage(String language) {
    this.language = language;
    // A loaded typeface passes straight through setTypeface. If get returned null,
    // getCloudyTypeFace picks the font again from the language set above.
    Typeface tf = get(getContext(), getFontName());
    setTypeface(tf);
  }

  /**
   * Names other than the two bundled fonts are appended to the pack path from MainActivity, e.g.
   * path + "/ru_RU/ariblk.ttf". With no pack path, the default asset is loaded but cached under
   * the requested name. On failure the error is logged, nothing is cached and null is returned, so
   * a later call tries again. The cache lock lets only one thread load at a time.
   */
  public static Typeface get(Context c, String name) {
    synchronized (cache) {
      if (!cache.containsKey(name)) {
        try {
          Typeface t;
          if (!DEFAULT_FONT.equals(name) && !VN_FONT.equals(name)) {
            String path = MainActivity.getPackPath(c);
            if (path == null) {
              t = Typeface.createFromAsset(c.getAssets(), DEFAULT_FONT);
            } else {
              t = Typeface.createFromFile(path + name);
            }
          } else {
            t = Typeface.createFromAsset(c.getAssets(), name);
          }
          cache.put(name, t);
        } catch (Exception e) {
          Log.e("Typefaces", "Could not get typeface '" + name + "' because " + e.getMessage());
          return null;
        }
      }
      return cache.get(name);
    }
  }
}
