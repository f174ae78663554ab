/*
 * Abstract level with a background, base image and ambient sound, plus an ordered animal list that
 * subclasses fill through addAnimal. getAnimals returns that same list, not a copy.
 */
package net.bravara.android.playkids.animals.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import net.bravara.android.playkids.animals.util.SoundPlayer;

public abstract class LevelData {

    private List<AnimalData> animals;

    protected LevelData() {
        animals = new ArrayList<>();
    }

    abstract public Bitmap getBackground();
    abstract public Bitmap getBaseImage();
    abstract public SoundPlayer.SoundFile getBackgroundSound();

    public List<AnimalData> getAnimals() {
        return animals;
    }

    protected void addAnimal(AnimalData animal) {
        animals.add(animal);
    }

    protected void clearAnimals() {
        animals.clear();
    }
}
