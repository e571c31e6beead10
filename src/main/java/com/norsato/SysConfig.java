/*
 * Holds one configuration record of key, text value and last-update date, together with string
 * constants naming configuration keys and the "1"/"0" encoding of booleans.
 */
package com.norsato;

import java.util.Date;

public class SysConfig {

	/**
	 * All three fields are final; a changed setting needs a new instance.
	 */
	public final String key;
	public final String value;
	public final Date lastUpdate;

	public static final String TAG = "com.fensara.buy";

	/**
	 * CLIENT_TYPE and CLIENT_NAME hold the same text, so the two cannot be told apart by value.
	 */
	public static final String CLIENT_TYPE = "nxbuyer";

	public static final String CLIENT_NAME = "nxbuyer";

	public static final String CLIENT_PWD = "pwd";

	public static final String CLIENT_PWDTOGGLE = "pwdtoggle";

	public static final String CLIENT_RINGURI = "ringuri";

	public static final String CLIENT_RINGNAME = "ringname";

	public static final String CLIENT_NOTICETOGGLE = "noticetoggle";

	public static final String CLIENT_NOTICETIME = "noticetime";

	public static final String CLIENT_LAST_GROUP = "last_group";

	public static final String CLIENT_LAST_PEER = "last_peer";

	public static final String CLIENT_LAST_BROADCAST = "last_broadcast";

	public static final String CLIENT_LAST_GROUPTIME = "lastgrouptime";

	public static final String CLIENT_LAST_PUSHTIME = "lastpushtime";

	public static final String CLIENT_LAST_REPLYTIME = "lastreplytime";

	public static final String CLIENT_LAST_ADDMSGTIME = "lastaddmsgtime";

	public static final String CLIENT_LAST_ALLMSGTIME = "lastallmsgtime";

	/**
	 * Boolean settings are stored as the text "1" or "0" rather than as numbers.
	 */
	public static final String TRUE_VALUE = "1";

	public static final String FALSE_VALUE = "0";

	// 最后激活版本
	public static final String ACTIVATION_VERSION = "act_version";

	// 是否激活
	public static final String SYSTEM_HASACTIVATE = "system_hasactivate";

	public static final String SYS_CONFIG_STATION = "station_belong";

	/**
	 * No checks are made; any argument may be null.
	 */
	public SysConfig(String key, String value, Date lastUpdate) {
		this.key = key;
		this.value = value;
		this.lastUpdate = lastUpdate;
	}

	public boolean isTrue() {
		// A null value, or any value other than TRUE_VALUE, reads as false.
		return TRUE_VALUE.equals(value);
	}
}
