/*
 * Holds resource ids and a level number for one main menu entry; the constructor sets every value
 * once and the getters only read them back.
 */
package net.bravara.android.playkids.animals.fragment.mainmenu;

/**
 * Stores all resource links to display a main menu entry
 *
 */
public class MainMenuEntry {
	private int imageResId;
	private int subMenuItemsArrayResId;
	private int subMenuBackgroundResId;
	private int subMenuBackgroundSoundResId;
	private int subMenuIconBaseResId;
	private int levelNumber;
	
	/**
	 * Arguments are stored exactly as given, with no checks, so a zero or invalid resource id only
	 * shows up when a caller uses it.
	 */
	public MainMenuEntry(int imageResId, int subMenuItemsArrayResId,
			int subMenuBackgroundResId, int subMenuBackgroundSoundResId,
			int subMenuIconBaseResId, int levelNumber) {
		this.imageResId = imageResId;
		this.subMenuItemsArrayResId = subMenuItemsArrayResId;
		this.subMenuBackgroundResId = subMenuBackgroundResId;
		this.subMenuBackgroundSoundResId = subMenuBackgroundSoundResId;
		this.subMenuIconBaseResId = subMenuIconBaseResId;
		this.levelNumber = levelNumber;
	}
	
	public int getImageResId() {
		return imageResId;
	}

	public int getSubMenuItemsArrayResId() {
		return subMenuItemsArrayResId;
	}
	
	public int getSubMenuBackgroundResId() {
		return subMenuBackgroundResId;
	}
	
	public int getSubMenuIconBaseResId() {
		return subMenuIconBaseResId;
	}
	
	/**
	 * Returns the sound resource id stored for the submenu background.
	 */
	public int getSubMenuBackgroundSoundResId() {
		return subMenuBackgroundSoundResId;
	}
	
	/**
	 * Returns the level number passed to the constructor, unchanged and with no range check.
	 */
	public int getLevelNumber() {
		return levelNumber;
	}
}
