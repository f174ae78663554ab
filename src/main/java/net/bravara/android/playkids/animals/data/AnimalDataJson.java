/*
 * Serializable record of one animal entry: names in three languages, image and sound names, and a
 * list of feature sound names.
 */
package net.bravara.android.playkids.animals.data;

import java.io.Serializable;
import java.util.List;

public class AnimalDataJson implements Serializable {
    public String name_es;
    public String name_en;
    public String name_pt;
    public String soundAnimal;
    public String soundName;
    public String imageNormal;
    public String imageMemotest;
    public String imageActive;
    public List<String> features;
}
