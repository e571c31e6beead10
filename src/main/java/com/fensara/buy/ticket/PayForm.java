/*
 * Immutable payment payload with a type code. isTest is true whenever testUrl is non-empty by
 * Misc.isEmpty.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.util.Misc;

public class PayForm {

	public final String data;
	public final String testUrl;
	public final int type;

	public PayForm(String data, String testUrl, int type) {
		this.data = data;
		this.testUrl = testUrl;
		this.type = type;
	}

	public boolean isTest() {
		return !Misc.isEmpty(testUrl);
	}
}
