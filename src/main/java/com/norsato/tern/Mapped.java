package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.Collection;

/**
 * 映射对象。是数据持有器(DATA  OBJECT)。映射对象用于持有对象数据。可以通过不同类型的对象进行序列化。 注意：映射对象不是线程安全的，请自行加锁。
 *
 */
public interface Mapped {


	/**
	 * One shared exception instance. Its stack trace is the one from when it was created, not from
	 * where it is thrown.
	 */
	UnsupportedOperationException UNSUPPORTED = Misc.UNSUPPORTED;

	/**
	 * 获取映射对象的元数据
	 * @return
	 */
	Metadata getMetadata();

	/**
	 * 返回映射的主键字段值
	 * @return
	 */
	String getKey();

	/**
	 * 获取映射对象主键字段名
	 * @return
	 */
	String getName();

	/**
	 * 获取映射对象的版本
	 * @return
	 */
	String getVersion();

	/**
	 * 返回子集合空间
	 * 
	 * @param md
	 * @return
	 */
	Mapped createChildMapped(Metadata md);

	/**
	 * 通过名字获取字段的数据。
	 * 
	 * @param name
	 * @return
	 */
	Variant get(String name);

	/**
	 * 放置映射对象的属性
	 * 
	 * @param name
	 * @param v
	 * @return
	 */
	Variant put(String name, Variant v);

	/**
	 * 获取数据集合
	 * 
	 * @return
	 */
	Collection<Variant> properties();

}
