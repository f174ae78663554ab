/*
 * Unchecked wrapper that keeps another throwable as its cause.
 */
package net.bravara.android.playkids.animals.exceptions;

public class APIDataRetrievalException extends RuntimeException {


	private static final long serialVersionUID = -3324435309370729966L;

	public APIDataRetrievalException(Throwable e) {
		super(e);
	}

	


}
