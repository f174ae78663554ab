/*
 * Callback pair through which a loader hands over either the loaded data or an error code together
 * with its exception.
 */
package net.bravara.android.playkids.animals.launchers.interfaces;

public interface OnDataLoadListener<D> {

	void onDataLoaded(D data);

	void onDataLoadFailure(int errorCode, Exception ex);

}
