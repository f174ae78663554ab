/*
 * Abstract view of one animal: its normal, alternate and memotest images, its sound, spoken name
 * and indexed feature sounds, its localized name, and flags for the optional sound and alternate
 * image.
 */
package net.bravara.android.playkids.animals.data;

import android.graphics.Bitmap;

import net.bravara.android.playkids.animals.util.SoundPlayer;

public abstract class AnimalData {

    abstract public Bitmap getImage();
    abstract public Bitmap getImageAlt();
    abstract public Bitmap getImageMemotest();
    abstract public SoundPlayer.SoundFile getSound();
    abstract public SoundPlayer.SoundFile getSoundName();

    abstract public String getName();
    abstract public SoundPlayer.SoundFile getFeature(int number);
    abstract public int getFeatureCount();

    abstract public boolean haveSound();
    abstract public boolean haveImageAlt();

}
