/*
 * Registers persisters under a class's simple name and resolves ID text to objects through the
 * persister named by the ID's type. Writes copy the map under the instance lock and publish the
 * copy through the volatile field, so readers take a snapshot without locking. get(String) runs
 * UniteId.valueOf, then the type lookup, then that persister's get.
 */
package com.norsato.tern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * 持久器的名字服务，按类型（类的简单名）登记持久器；写时复制，读不加锁
 */
public class PersisterSet {

	final MapperSet m_Mappers;
	volatile Map<String, Persister<?>> m_Persisters;

	public PersisterSet(MapperSet mappers) {
		m_Mappers = mappers;
		m_Persisters = new HashMap<String, Persister<?>>();
	}

	/**
	 * A second class with the same simple name, even from another package, replaces the earlier
	 * entry.
	 */
	public <E extends Persistent> void regsiter(Class<E> clazz, Persister<E> persister) {
		synchronized (this) {
			Map<String, Persister<?>> persisters = new HashMap<String, Persister<?>>(m_Persisters);
			persisters.put(clazz.getSimpleName(), persister);
			m_Persisters = persisters;
		}
	}

	@SuppressWarnings("unchecked")
	public <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
		return (Persister<E>) m_Persisters.get(clazz.getSimpleName());
	}

	public Persister<?> getPersister(String type) {
		return m_Persisters.get(type);
	}

	/**
	 * 由ID的类型找到持久器再取对象；空ID返回null
	 */
	@SuppressWarnings("unchecked")
	public <E extends Persistent> E get(String id) {
		UniteId uid = UniteId.valueOf(id);
		// A null ID or one with nothing after '@' counts as empty; e.g. "Order@" returns null here
		// instead of failing.
		if (UniteId.isEmtpy(uid)) {
			return null;
		}
		Persister<?> persister = m_Persisters.get(uid.getType());
		// An ID with no declared type has a null type, which no registration can use because
		// simple names are never null, so it ends here.
		if (persister == null) {
			throw new NoSuchElementException("没找到持久器：" + uid.getType());
		}
		return (E) persister.get(uid);
	}

	/**
	 * The list is a new copy, so callers may change it without touching the registry.
	 */
	public Collection<Persister<?>> getPersisters() {
		return new ArrayList<Persister<?>>(m_Persisters.values());
	}

	public void cleanup() {
		for (Persister<?> persister : m_Persisters.values()) {
			persister.cleanup();
		}
	}
}
