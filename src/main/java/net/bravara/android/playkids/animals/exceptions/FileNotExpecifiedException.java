/*
 * Unchecked exception with a fixed message saying a file parameter was missing.
 */
package net.bravara.android.playkids.animals.exceptions;

public class FileNotExpecifiedException extends RuntimeException {
	
	public FileNotExpecifiedException() {
		super("File param is missing");
	}

	private static final long serialVersionUID = -2219438496670977937L;

}
