/*
 * Unchecked exception whose message carries the id of a loader that was already destroyed.
 */
package net.bravara.android.playkids.animals.exceptions;

public class LoaderDestroyedException extends RuntimeException {
	
	public LoaderDestroyedException(int loaderId) {
		super("Loader already destroyed " + loaderId);
	}

	private static final long serialVersionUID = -2219438496670977937L;

}
