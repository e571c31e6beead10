/*
 * Parses and rebuilds IDs of the text form type@ordinal, keeping the two parts apart so a
 * persister can be chosen by type. The constructor turns an empty type into null and a null
 * ordinal into "", so getId, isDeclareType and isEmtpy each test one case. Instances never change;
 * changeType returns a new ID with the same ordinal.
 */
package com.norsato.tern;

import java.io.Serializable;

/**
 * 统一的对象ID，文本形式为“类型@序号”；没有声明类型的ID只有序号。
 * 序号是持久化的主键，类型是持久器的名字（类的简单名）。
 */
public final class UniteId implements Serializable {

	private static final long serialVersionUID = 1L;

	static final char TYPE_SEPARATOR = '@';

	final String m_Type;
	final String m_Ordinal;

	UniteId(String type, String ordinal) {
		m_Type = (type == null || type.length() == 0) ? null : type;
		m_Ordinal = (ordinal == null) ? "" : ordinal;
	}

	/**
	 * null返回null；没有“@”的文本是未声明类型的序号
	 */
	public static UniteId valueOf(String id) {
		if (id == null) {
			return null;
		}
		// Only the first '@' separates; "A@b@c" gives type "A" and ordinal "b@c", and "@5" gives
		// no type, so getId returns "5".
		int idx = id.indexOf(TYPE_SEPARATOR);
		return idx < 0 ? new UniteId(null, id) : new UniteId(id.substring(0, idx), id.substring(idx + 1));
	}

	/**
	 * @param domain 保留，调用者传null
	 */
	public static UniteId valueOf(String ordinal, String type, String domain) {
		// The arguments reach the constructor in the other order, type first, and domain is not
		// used.
		return new UniteId(type, ordinal);
	}

	public static boolean isEmtpy(UniteId id) {
		return id == null || id.m_Ordinal.length() == 0;
	}

	public static String getType(String id) {
		UniteId uid = valueOf(id);
		return uid == null ? null : uid.getType();
	}

	public static String getOrdinal(String id) {
		UniteId uid = valueOf(id);
		return uid == null ? null : uid.getOrdinal();
	}

	public static String getUuid(String id) {
		UniteId uid = valueOf(id);
		return uid == null ? null : uid.getUuid();
	}

	public String getId() {
		// Text with a non-empty type round-trips; "PassengerStation@0001-0001" prints back
		// unchanged.
		return m_Type == null ? m_Ordinal : m_Type + TYPE_SEPARATOR + m_Ordinal;
	}

	/**
	 * 在所有类型中唯一的标识，即ID的文本
	 */
	public String getUuid() {
		return getId();
	}

	public String getOrdinal() {
		return m_Ordinal;
	}

	public String getType() {
		return m_Type;
	}

	public boolean isDeclareType() {
		return m_Type != null;
	}

	public UniteId changeType(String type) {
		return new UniteId(type, m_Ordinal);
	}

	public UniteId changeType(Class<?> type) {
		return changeType(type.getSimpleName());
	}

	@Override
	public String toString() {
		return getId();
	}
}
