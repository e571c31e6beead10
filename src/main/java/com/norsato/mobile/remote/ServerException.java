/*
 * Checked IOException subtype carrying only a message string.
 */
package com.norsato.mobile.remote;

import java.io.IOException;

public class ServerException extends IOException {
	private static final long serialVersionUID = 1L;

	public ServerException(String err) {
		super(err);
	}
}
