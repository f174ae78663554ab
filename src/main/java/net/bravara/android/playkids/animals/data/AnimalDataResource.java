/*
 * Serves an animal's media from the app's bundled resources. The constructor turns the names in an
 * AnimalDataJson into resource ids once, and each getter call then decodes an image or builds a
 * sound file from those ids. Images are looked up as drawables and sounds as raw resources in the
 * app's own package. An id of 0 marks an absent item: the optional alternate image and animal
 * sound store 0 when their name is null or empty, and the getters and have-flags test for it.
 */
package net.bravara.android.playkids.animals.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.BitmapUtil;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;

public class AnimalDataResource extends AnimalData {
    private Resources res;
    private Context context;

    private String name_es, name_en, name_pt;
    private int soundResId;
    private int soundNameResId;
    private int imageResId;
    private int imageMemotestResId;
    private int imageAltResId;
    private List<Integer> features;

    public AnimalDataResource(Context context, AnimalDataJson jsonData) {
        this.context = context;
        this.res = context.getResources();

        imageResId = res.getIdentifier(jsonData.imageNormal, "drawable", context.getPackageName());
        imageMemotestResId = res.getIdentifier(jsonData.imageMemotest, "drawable", context.getPackageName());
        // getIdentifier also returns 0 for a name it cannot find, so a misspelled name reads the
        // same as no alternate image.
        if(jsonData.imageActive != null && !"".equals(jsonData.imageActive)) {
            imageAltResId = res.getIdentifier(jsonData.imageActive, "drawable", context.getPackageName());
        } else {
            imageAltResId = 0; // For consistency
        }
        name_en = jsonData.name_en;
        name_es = jsonData.name_es;
        name_pt = jsonData.name_pt;
        if(jsonData.soundAnimal != null && !"".equals(jsonData.soundAnimal)) {
            soundResId = res.getIdentifier(jsonData.soundAnimal, "raw", context.getPackageName());
        } else {
            soundResId = 0; // For consistency
        }
        soundNameResId = res.getIdentifier(jsonData.soundName, "raw", context.getPackageName());

        features = new ArrayList<>();
        // Ids are kept in JSON order, so getFeature(i) plays the i-th listed name; a null features
        // list makes this loop throw NullPointerException.
        for(String f : jsonData.features) {

            features.add(res.getIdentifier(f, "raw", context.getPackageName()));
        }
    }

    @Override
    public Bitmap getImage() {
        return BitmapUtil.createFromResource(res, imageResId, R.dimen.animal_height);
    }

    @Override
    public Bitmap getImageAlt() {
        if(imageAltResId == 0) {
            return null;
        }
        return BitmapUtil.createFromResource(res, imageAltResId, R.dimen.animal_height);
    }

    @Override
    public Bitmap getImageMemotest() {
        return BitmapUtil.createFromResource(res, imageMemotestResId, R.dimen.animal_height);
    }

    @Override
    public SoundPlayer.SoundFile getSound() {
        // Returns null when no animal sound was given, so callers check haveSound first or handle
        // null.
        return soundResId == 0 ? null : SoundPlayer.getFileFromRes(context, soundResId);
    }

    @Override
    public SoundPlayer.SoundFile getSoundName() {
        return SoundPlayer.getFileFromRes(context, soundNameResId, true);
    }

    @Override
    public String getName() {
        return LanguageManager.getInstance(context).getLocalizedName(name_en, name_es, name_pt);
    }

    @Override
    public SoundPlayer.SoundFile getFeature(int number) {
        // number must be from 0 to getFeatureCount() - 1; anything else makes List.get throw
        // IndexOutOfBoundsException.
        return SoundPlayer.getFileFromRes(context, features.get(number), true);
    }

    @Override
    public int getFeatureCount() {
        return features.size();
    }

    @Override
    public boolean haveSound() {
        return soundResId != 0;
    }

    @Override
    public boolean haveImageAlt() {
        return imageAltResId != 0;
    }
}
