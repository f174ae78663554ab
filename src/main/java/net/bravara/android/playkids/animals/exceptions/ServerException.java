/*
 * Unchecked exception whose message is built from the HTTP status line that the server returned.
 */
package net.bravara.android.playkids.animals.exceptions;

import org.apache.http.StatusLine;

public class ServerException extends RuntimeException {
	
	public ServerException(StatusLine status) {
		super("Server returned:" + status.toString());
	}

	private static final long serialVersionUID = -2219438496670977937L;

}
