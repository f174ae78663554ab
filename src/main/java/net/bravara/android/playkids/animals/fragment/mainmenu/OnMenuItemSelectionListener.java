package net.bravara.android.playkids.animals.fragment.mainmenu;

/**
 * Defines a callback interface to notify whether a main menu item was selected
 */
public interface OnMenuItemSelectionListener {
	
	/**
	 * Called when a zoo menu item was selected
	 * @param item The selected menu item
	 */
	public void onZooItemSelected(MenuListFragment.MenuItem item);
	
	/**
	 * Called when a memotest menu item was selected
	 * @param item The selected menu item
	 */
	public void onMemotestItemSelected(MenuListFragment.MenuItem item);
	
	/**
	 * Called when a museum menu item was selected
	 * @param item The selected menu item
	 */
	public void onMuseumItemSelected(MenuListFragment.MenuItem item);
	
	/**
	 * These four callbacks carry no menu item, unlike the selection callbacks above.
	 */
	public void onAnimationEnd();
	
	public void onUserBack();
	
	public void onLockedItemSelected();
	
	/**
	 * Unlike onLockedItemSelected, this one receives the item that was tapped.
	 */
	public void onPremiumLockedItemSelected(MenuListFragment.MenuItem item);
	
	public void onShopOpen(boolean fromInapp);
}
