/*
 * Holds one remote call: an id, a method name and its parameters, plus package-private option bits
 * that Invoker sets.
 */
package com.norsato.mobile.remote;

public class Request {

	public static final int OPTION_NOT_WRITE_LOG = 0x0001;
	public static final int OPTION_UNNOTIFY = 0x0002;
	public static final int OPTION_UNNOTIFY_FORBIDDEN = 0x0004;
	public final int id;
	public final String method;
	public final Parameter[] parameters;
	
	int option;

	public Request(int id,String method,Parameter ... params) {
		this.id = id;
		this.method = method;
		parameters = params;
	}

	public boolean isNotify() {
		final int len = parameters.length;
		// True unless the last parameter is the Parameter.UNNOTIFY instance itself (identity, not
		// equals); an empty list counts as notify. Neither check reads option.
		return len==0 || parameters[len-1] != Parameter.UNNOTIFY;
	}
	
	public boolean isNotifyForbidden() {
		final int len = parameters.length;
		return len==0 || parameters[len-1] !=Parameter.UNNOTIFY_FORBIDDEN;
	}
	
	public boolean isWriteLog() {
		// True while the OPTION_NOT_WRITE_LOG bit is clear; for example, option 3 gives 3&1 = 1,
		// so it returns false.
		return 1!=(option & OPTION_NOT_WRITE_LOG);
	}

}
