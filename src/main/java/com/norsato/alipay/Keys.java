/*
 * Holds the Alipay partner id, seller account, merchant private key and Alipay public key as
 * string constants in a final class with no instance fields.
 */
package com.norsato.alipay;

public final class Keys {
	
	//合作身份者id，以2088开头的16位纯数字
	public static final String DEFAULT_PARTNER = "";

	//收款支付宝账号，一般情况下收款账号就是签约账号
	public static final String DEFAULT_SELLER = "";
	
	//商户的私钥,需要PKCS8格式
	public static final String PRIVATE = "";

	//支付宝的公钥
	public static final String PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";
		
}
