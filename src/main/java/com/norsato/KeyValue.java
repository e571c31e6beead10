/*
 * Immutable key, value and priority triple whose equality compares only the value, ignoring key
 * and priority.
 */
package com.norsato;

public class KeyValue<K,V>{
	public final K k;
	public final V v;
	public final int p;
	public KeyValue(K key,V value,int priority){
		k=key;
		v=value;
		p=priority;
	}
	@SuppressWarnings("unchecked")
	public boolean equals(Object v){
		return this==v||v instanceof KeyValue && this.v.equals(((KeyValue)v).v);
	}
	public String toString(){
		return k+"="+v;
	}
}
