/*
 * Pairs a key with raw image bytes; the array is kept uncopied.
 */
package com.norsato.system;

/**
 * 图形验证码
 *
 */
public class VerifyImage {
	
	public final String key;
	public final byte[] image;
	
	public VerifyImage(String key,byte[] img) {
		this.key = key;
		this.image = img;
	}
	
}
