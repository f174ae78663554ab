/*
 * Builds a level from bundled app resources. The constructor resolves the background and base
 * images as drawables and the ambient sound as a raw resource, then wraps each animal entry in an
 * AnimalDataResource in list order. Getters decode bitmaps and build sound files afresh on every
 * call. A name with no matching resource resolves to id 0.
 */
package net.bravara.android.playkids.animals.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.BitmapUtil;
import net.bravara.android.playkids.animals.util.SoundPlayer;

public class LevelDataResource extends LevelData {

    private Resources res;
    private Context context;

    private int backgroundResId;
    private int baseImageResId;
    private int backgroundSoundResId;

    public LevelDataResource(Context context, LevelDataJson jsonData) {
        this.context = context;
        this.res = context.getResources();

        backgroundResId = res.getIdentifier(jsonData.backgroundImage, "drawable", context.getPackageName());
        baseImageResId = res.getIdentifier(jsonData.baseImage, "drawable", context.getPackageName());
        backgroundSoundResId = res.getIdentifier(jsonData.environmentSound, "raw", context.getPackageName());

        // A null animals list makes this loop throw NullPointerException.
        for(AnimalDataJson animal : jsonData.animals) {
            addAnimal(new AnimalDataResource(context, animal));
        }
    }

    @Override
    public Bitmap getBackground() {
        return BitmapUtil.createFromResource(res, backgroundResId, R.dimen.background_height);
    }

    @Override
    public Bitmap getBaseImage() {
        return BitmapUtil.createFromResource(res, baseImageResId, R.dimen.base_height);
    }

    @Override
    public SoundPlayer.SoundFile getBackgroundSound() {
        return SoundPlayer.getFileFromRes(context, backgroundSoundResId);
    }


}
