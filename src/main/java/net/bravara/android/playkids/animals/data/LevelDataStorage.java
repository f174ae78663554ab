/*
 * Builds a level from a pack folder on storage and wraps each animal entry in an
 * AnimalDataStorage. Each getter call turns a file name into a path under
 * MainActivity.getPackPath(context). JSON marked internal is refused with a RuntimeException
 * before any field is set.
 */
package net.bravara.android.playkids.animals.data;

import android.content.Context;
import android.graphics.Bitmap;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.BitmapUtil;
import net.bravara.android.playkids.animals.util.SoundPlayer;

public class LevelDataStorage extends LevelData {

    private Context context;
    /**
     * Package-private, unlike context, so other classes in this package can read the level's JSON.
     */
    LevelDataJson internalJson;

    public LevelDataStorage(Context context, LevelDataJson internalJson) {
        if (internalJson.internal) throw new RuntimeException("Internal view!!");

        this.context = context;
        this.internalJson = internalJson;

        for(AnimalDataJson animal : internalJson.animals) {
            addAnimal(new AnimalDataStorage(context, animal));
        }

    }

    @Override
    public Bitmap getBackground() {
        String backgroundPath = MainActivity.getPackPath(context) + "/" + internalJson.backgroundImage;
        return BitmapUtil.createFromPath(context.getResources(), backgroundPath, R.dimen.background_height);
    }

    @Override
    public Bitmap getBaseImage() {
        String basePath = MainActivity.getPackPath(context) + "/" + internalJson.baseImage;
        return BitmapUtil.createFromPath(context.getResources(), basePath, R.dimen.base_height);
    }

    @Override
    public SoundPlayer.SoundFile getBackgroundSound() {
        return SoundPlayer.getFileFromStorage(context, internalJson.environmentSound, false);
    }
}
