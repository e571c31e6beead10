/*
 * Immutable pair of a long stamp t and a cached value v.
 */
package com.norsato;

public class CacheEntry<E> {
	public final long t;
	public final E v;
	public CacheEntry(long t,E v){
		this.t=t;
		this.v=v;
	}
}
