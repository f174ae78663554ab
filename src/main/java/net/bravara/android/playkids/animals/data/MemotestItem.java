/*
 * Pairs an animal with a bitmap held through a weak reference, so getImage returns null once the
 * bitmap has been collected.
 */
package net.bravara.android.playkids.animals.data;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

public class MemotestItem {
    private AnimalData animal;
    private WeakReference<Bitmap> bitmap;

    public MemotestItem(AnimalData animal, Bitmap image) {
        this.animal = animal;
        this.bitmap = new WeakReference<>(image);
    }

    public String getName() {
         return animal.getName();
    }

    public Bitmap getImage() {
        return bitmap == null ? null : bitmap.get();
    }

    public AnimalData getAnimal() {
        return animal;
    }

    /**
     * Items match by localized name, so two different AnimalData objects with the same name count
     * as the same animal.
     */
    public boolean isSameAnimal(MemotestItem item) {
        return getName().equals(item.getName());
    }
}
