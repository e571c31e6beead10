/*
 * Rebuilds an object from an Unserializer in three steps. begin reads every type definition until
 * a null arrives, then the root type name, then fills a root SerializeMapped from the same stream.
 * The get overloads hand that root, or one MAPPED field of it, to a Mapper that is given directly,
 * found by class or found by the root type name. commit drops the root and empties the
 * definitions. The MapperSet stays the same for the instance's life, while one definition set is
 * reused by each begin.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;

import java.io.IOException;

/**
 * 用于反序列化。使用流程：构造Unpacker实例=&gt;begin（读取类型定义及根对象）=&gt;get（得到对象）=&gt;commit（清理）
 * 
 */
public class Unpacker {
	/**
	 * May be null, in which case the class-based and root-name-based get overloads always throw.
	 */
	final MapperSet m_Mappers;
	Metadata m_RootMetadata;
	SerializeMapped m_RootMapped;
	/**
	 * Created on the first begin and afterwards only cleared, never replaced, so a set returned by
	 * getMetadataSet also sees later clears.
	 */
	MetadatasExt m_Metadatas;

	public static Unpacker getInstance(final MapperSet mappers) {
		return new Unpacker(mappers);
	}

	/**
	 * 指定MapperSet，并用在Unpacker的整个生命周期过程.
	 * 
	 * @param mappers
	 */
	public Unpacker(final MapperSet mappers) {
		m_Mappers = mappers;
	}

	public MapperSet getMappedSet() {
		return m_Mappers;
	}

	// 返回begin时读取到的类型定义
	public MetadataSet getMetadataSet() {
		// Null before the first begin; empty after commit.
		return m_Metadatas;
	}

	/**
	 * 用指定的Mapper反序列化对象，需要在begin-commit之间使用。<br>
	 * name为空或""时反序列化根对象，否则反序列化根对象中名为name的字段。
	 * 
	 * @param name
	 * @param mapper
	 * @return 字段不存在或不是MAPPED类型时返回null
	 */
	public <E> E get(final String name, final Mapper<E> mapper) {
		final E e;
		// A null or empty name selects the whole root: "" maps the root itself, while "owner" maps
		// the root's field named owner.
		if (name == null || name.length() == 0) {
			e = mapper.fromMapped(m_RootMapped);
		} else {
			final Variant variant = m_RootMapped.get(name);
			// A missing field or a value of any other Metatype yields null without calling the
			// mapper.
			if (variant == null || variant.getType() != Metatype.MAPPED) {
				e = null;
			} else {
				final Mapped newMapped = (Mapped) variant.getObject();
				e = mapper.fromMapped(newMapped);
			}
		}
		return e;
	}

	/**
	 * 用类型去查找已注册的Mapper，再按name反序列化，name为空或""则用根对象
	 * 
	 * @param cla
	 * @param name
	 * @return
	 * @throws IOException 找不到匹配的映射器时
	 */
	public <E> E get(final Class<E> cla, final String name) throws IOException {
		final Mapper<E> mapper;
		if (m_Mappers == null) {
			mapper = null;
		} else {
			mapper = m_Mappers.getMapper(cla);
		}
		// A null MapperSet and an unregistered class both end here as the same IOException naming
		// the class.
		if (mapper == null) {
			throw new IOException("\u672a\u80fd\u627e\u5230\u4e0e" + cla.getName()
					+ "\u5339\u914d\u7684\u6620\u5c04\u5668");
		}
		return this.get(name, mapper);
	}

	/**
	 * 必须是begin后，再执行此方法，按根类型名从MapperSet中找到Mapper并反序列化根对象，
	 * 找不到匹配的Mapper则抛错。
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <E> E get() {
		// Set only by a begin that found the root type, and reset by commit.
		if (m_RootMetadata == null) {
			throw new UnsupportedOperationException("\u672a\u6709\u6839\u7c7b\u578b\uff0c\u8bf7\u5148\u6267\u884cbegin");
		}

		final Mapper<E> mapper;
		if (m_Mappers == null) {
			mapper = null;
		} else {
			// The cast is unchecked, so a mapper whose type differs from E fails only where the
			// caller uses the result.
			mapper = (Mapper<E>) m_Mappers.getMapper(m_RootMetadata.getName());
		}
		if (mapper == null) {
			throw new UnsupportedOperationException("\u672a\u80fd\u627e\u5230\u4e0e" + m_RootMetadata.getName()
					+ "\u5339\u914d\u7684\u6620\u5c04\u5668");
		}
		return this.get(mapper);
	}

	/**
	 * 必须是begin后，再执行此方法，用指定的Mapper反序列化根对象
	 * 
	 * @param mapper
	 * @return
	 */
	public <E> E get(final Mapper<E> mapper) {
		if (m_RootMetadata == null) {
			throw new UnsupportedOperationException("\u672a\u6709\u6839\u7c7b\u578b\uff0c\u8bf7\u5148\u6267\u884cbegin");
		}
		return mapper.fromMapped(m_RootMapped);
	}

	// 返回begin时读取到的根对象Mapped
	public Mapped getMapped() {
		return m_RootMapped;
	}

	/**
	 * 开始反序列化：先读取所有类型定义（读到null为止），再读取根类型名，
	 * 然后按根类型准备Mapped并从反序列器中读取其内容。
	 * 
	 * @param unserializer
	 * @throws IOException
	 */
	public void begin(final Unserializer unserializer) throws IOException {

		if (unserializer == null)
			throw new IOException("\u5fc5\u987b\u6307\u5b9a\u53cd\u5e8f\u5217\u5668");

		// Reusing the set keeps definitions from an earlier stream from leaking into this one.
		if (m_Metadatas == null) {
			m_Metadatas = new MetadatasExt();
		} else {
			m_Metadatas.clear();
		}

		// The built-in array type is registered first on every begin, so the loop below can skip
		// any incoming copy of it.
		m_Metadatas.put(Metadata.ARRAY);

		while (true) {
			final Metadata source = unserializer.readMetadata();
			if (source == null)
				break;

			// 内置的直接忽略,不能被替换
			if (Metadata.ARRAY.equals(source)) {
				continue;
			}

			m_Metadatas.put(source);
		}

		// The root type name follows the null that ends the definitions and must name a definition
		// read above or the built-in.
		final String rootTypeName = unserializer.readString();
		m_RootMetadata = m_Metadatas.get(rootTypeName);
		if (m_RootMetadata == null) {
			throw new IOException("\u6ca1\u80fd\u627e\u5230\u6839\u7c7b\u578b\u7684\u5b9a\u4e49\uff1a"
					+ rootTypeName);
		}

		// The root is prepared from all definitions so it can resolve nested types, then reads the
		// rest of the stream in the order the writer produced it.
		m_RootMapped = SerializeMapped.prepareMapped(m_RootMetadata, m_Metadatas);
		m_RootMapped.readFrom(unserializer);

	}

	public void commit() {

		// 只是清理临时变量，
		m_Metadatas.clear();
		// Clearing the root makes get() and get(mapper) throw until the next begin.
		m_RootMapped = null;
		m_RootMetadata = null;

	}

	// 可清空的类型定义集
	class MetadatasExt extends MetadataSet {
		void clear() {
			// Empties the element store inherited from MetadataSet, used by begin and commit.
			if (m_Elements.size() > 0) {
				m_Elements.clear();
			}
		}
	}

}
