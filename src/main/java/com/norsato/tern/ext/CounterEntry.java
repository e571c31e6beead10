/*
 * Holds one counter whose total is its own value plus a held part, with a snapshot of the value
 * used for the dirty check.
 */
package com.norsato.tern.ext;

/**
 * 一个countable对象,缓存中每个entry的值.
 *
 */
public class CounterEntry {
	public final String id;
	public volatile int value;//可以是负值
	public volatile int hold;
	public volatile int snapshot;//在flush时的快照值，该值在flush时更新 
	public CounterEntry(String id) {
		this.id = id;
	}
	public CounterEntry(String id, int v) {
		this.id = id;
		this.value = v;		
	}
	public int getTotal() {
		return value + hold;
	}
	public int inc() {
		return ++value+hold;
	}
	public int dec() {
		return --value+hold;
	}
	public int addAndGet(int add) {
		value += add;
		return value+hold;
	}
	public void set(int v) {
		// Stores the difference so the total equals v: with hold 3, set(10) gives value 7.
		value = v - hold;	
	}
	public boolean isDirty() {
		return snapshot != value;//hold并不影响脏的校验
	}
	public void flushed(int v) {
		this.snapshot = v;
	}
	public boolean isChanged() {
		return value != 0;
	}
	
}
