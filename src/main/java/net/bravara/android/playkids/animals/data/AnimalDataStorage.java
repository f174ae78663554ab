/*
 * Serves an animal's media from a pack folder on device storage rather than from app resources. It
 * keeps the AnimalDataJson, and on each getter call it joins MainActivity.getPackPath(context), a
 * slash and the stored file name into a path, so nothing is resolved ahead of time. The optional
 * alternate image and animal sound count as absent only when their fields are null; an empty
 * string counts as present here.
 */
package net.bravara.android.playkids.animals.data;

import android.content.Context;
import android.graphics.Bitmap;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.BitmapUtil;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;

public class AnimalDataStorage extends AnimalData {

    private Context context;
    private AnimalDataJson internalJson;

    public AnimalDataStorage(Context context, AnimalDataJson internalJson) {
        this.context = context;
        this.internalJson = internalJson;
    }

    @Override
    public Bitmap getImage() {
        String path = MainActivity.getPackPath(context) + "/" + internalJson.imageNormal;
        return BitmapUtil.createFromPath(context.getResources(), path, R.dimen.animal_height);
    }

    @Override
    public Bitmap getImageAlt() {
        // Checked before building the path, since concatenating null would yield a path ending in
        // "/null".
        if(internalJson.imageActive == null) {
            return null;
        }

        String path = MainActivity.getPackPath(context) + "/" + internalJson.imageActive;
        return BitmapUtil.createFromPath(context.getResources(), path, R.dimen.animal_height);
    }

    @Override
    public Bitmap getImageMemotest() {
        String path = MainActivity.getPackPath(context) + "/" + internalJson.imageMemotest;
        return BitmapUtil.createFromPath(context.getResources(), path, R.dimen.animal_height);
    }

    @Override
    public SoundPlayer.SoundFile getSound() {
        // No null check here; haveSound tells callers whether soundAnimal is set.
        return SoundPlayer.getFileFromStorage(context, internalJson.soundAnimal, false);
    }

    @Override
    public boolean haveSound() {
        return internalJson.soundAnimal != null;
    }

    @Override
    public SoundPlayer.SoundFile getSoundName() {
        return SoundPlayer.getFileFromStorage(context, internalJson.soundName, true);
    }

    @Override
    public String getName() {
        return LanguageManager.getInstance(context).getLocalizedName(internalJson.name_en, internalJson.name_es, internalJson.name_pt);
    }

    @Override
    public SoundPlayer.SoundFile getFeature(int number) {
        // Same index range as getFeatureCount: 0 to size - 1.
        String sound = internalJson.features.get(number);
        return SoundPlayer.getFileFromStorage(context, sound, true);
    }

    @Override
    public int getFeatureCount() {
        return internalJson.features.size();
    }

    @Override
    public boolean haveImageAlt() {
        return internalJson.imageActive != null;
    }
}
