/*
 * Converts objects of type E to and from a Mapped data holder.
 */
package com.norsato.tern;

/**
 * 映射器接口。辅助于把一个对象同映射相互转换
 * 
 * @param <E>
 */
public interface Mapper<E> {
	
	Metadata getMetadata();

	void toMapped(E value, Mapped mapped);

	E fromMapped(Mapped mapped);
}
