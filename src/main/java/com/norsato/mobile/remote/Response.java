/*
 * Result of a call: request id, status code and result object; STATUS_OK (0) marks success, and
 * the failure codes are negative.
 */
package com.norsato.mobile.remote;

public class Response {
	
	public static final int STATUS_NETWORK_FAILED = -0xf000;
	public static final int STATUS_EXCEPTION = -0xE000;
	public static final int STATUS_FORBIDDEN = -0xD000;
	public static final int STATUS_OK = 0; 
	
	public final int id;
	public final int status;
	public final Object result;

	public Response(int id,Object obj) {
		this.id = id;
		status = STATUS_OK;
		result =obj;
	}
	
	public Response(int id,int status) {
		this.id = id;
		this.status = status;
		this.result = null;
	}
	
	public Response(int id,int status,Object obj) {
		this.id = id;
		this.status = status;
		this.result = obj;
	}
	
	public boolean isSuccess() {return status==STATUS_OK;}

	@SuppressWarnings("unchecked")
	public <E> E getResult() {return (E)result;}
}
