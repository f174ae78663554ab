/*
 * Serializable record of one level: internal flag, background, base image and ambient sound names,
 * and its animal entries.
 */
package net.bravara.android.playkids.animals.data;

import java.io.Serializable;
import java.util.List;

public class LevelDataJson implements Serializable {
    public boolean internal;
    public String backgroundImage;
    public String baseImage;
    public String environmentSound;
    public List<AnimalDataJson> animals;
}
