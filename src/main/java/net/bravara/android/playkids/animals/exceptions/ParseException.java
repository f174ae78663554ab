/*
 * Unchecked wrapper that keeps a caught exception as its cause.
 */
package net.bravara.android.playkids.animals.exceptions;

public class ParseException extends RuntimeException {

	private static final long serialVersionUID = -2634156985320572354L;

	public ParseException(Exception e) {
		super(e);
	}

	
	
}
