/*
 * Contract for locally cached objects that merge an older copy, record their refresh time and
 * report when they are overdue.
 */
package com.norsato.mobile.persistence;

import com.norsato.tern.Persistent;

public interface RemotePersistent<E> extends Persistent {

	void copyWithOld(E oldObj);

	/**
	 * 标记当前的时间戳（最后一次刷新时间）
	 */
	void markTimestamp();

	boolean isOverdue();

}
