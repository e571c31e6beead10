/*
 * Pairs a name with a value for a remote call. The UniteId overload sends the ID's text form, or
 * null for a null ID, and the two shared flag instances carry the text "true".
 */
package com.norsato.mobile.remote;

import com.norsato.tern.UniteId;

/**
 * 远程调用的一个具名参数
 */
public class Parameter {

	/**
	 * 放在最后，表示出错时不提示用户；按实例比较
	 */
	public static final Parameter UNNOTIFY = new Parameter("_unnotify", Boolean.TRUE.toString());
	public static final Parameter UNNOTIFY_FORBIDDEN = new Parameter("_unnotify_forbidden", Boolean.TRUE.toString());

	public final String name;
	public final Object value;

	Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public static Parameter valueOf(String name, Object value) {
		return new Parameter(name, value);
	}

	/**
	 * ID以文本传送
	 */
	public static Parameter valueOf(String name, UniteId value) {
		return new Parameter(name, value == null ? null : value.getId());
	}
}
