/*
 * Base for persisters that keep loaded objects in a CacheFlusher keyed by id string, while
 * subclasses do the actual storage in innerLoad, innerSave and innerDelete. A persister either
 * owns a private cache, whose load and save hooks call those methods and notify PersistentListener
 * objects, or registers with a ShareCacheFlusher that routes entries to persisters by type name.
 * update marks objects in the cache with putUpdating, and saves at once only when that call
 * returns false. New ids combine a time count with a rolling ordinal tagged with the persister id.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;

import java.security.InvalidParameterException;

/**
 * 持久化服务基类，用来缓存持久化对象.<br>
 */
abstract public class PersisterCache<E extends Persistent> implements Persister<E> {
    /**
     * Guards the read-modify-write of m_Ordinal in incOrdinal.
     */
    protected final Object m_Lock = new Object();
    protected final String m_Name;
    protected volatile int m_Ordinal;
    /**
     * Accepted range is 0 to 255; the value is ORed into the low 8 bits of each ordinal.
     */
    protected int m_PersisterId;

    final protected CacheFlusher<String,E> m_Cache;

    /**
     * 用于多方调用共享缓存的入口
     * @param cache
     * @param name
     */
    @SuppressWarnings("unchecked")
    protected PersisterCache(ShareCacheFlusher cache, String name) {
        super();
        m_Cache = (CacheFlusher<String,E>)(CacheFlusher)cache;
        m_Name = name;
        // m_Name is assigned first because register reads getName and rejects an empty name.
        cache.register(this);
    }

    protected PersisterCache(String name) {
        super();
        m_Name = name;
        m_Cache = new CacheFlusher<String,E>() {
            @Override
            protected E loadEntry(String key) {
                // Called on a cache miss; onAfterReflect runs only for a non-null object that
                // implements PersistentListener.
                E object = innerLoad(key);
                if (object != null) {
                    if (object instanceof PersistentListener) {
                        PersistentListener listener = (PersistentListener) object;
                        listener.onAfterReflect(PersisterCache.this);
                    }
                }
                return object;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected boolean saveEntry(Cache.HashEntry<String,E> entry) {
                EntryExt<String,E> e = (EntryExt<String,E>)entry;
                boolean b = false;
                // Only entries marked as updating are written; the entry's version becomes
                // whatever innerSave returns. The mark is removed even when the value is null, and
                // true is returned in both of those cases.
                if (!e.isUpdating()) {
                    if (_TraceEnabled) {
                        _Logger.info(entry.key + " not changed.");
                    }
                } else {
                    if (entry.value != null) {
                        e.setVersion("...");
                        PersistentListener listener = null;
                        if (entry.value instanceof PersistentListener) {
                            listener = (PersistentListener) entry.value;
                            listener.onBeforePersistence(PersisterCache.this);
                        }
                        e.setVersion(innerSave(entry.value));
                        if (listener != null) {
                            listener.onAfterPersistence(PersisterCache.this);
                        }
                    } else if (_WarnEnabled) {
                        _Logger.warn(entry.key + " is value null.");
                    }
                    e.removeUpdating();
                    b = true;
                }
                return b;
            }

            @Override
            public String getName() {
                // The cache name is derived lazily from this persister's name through genName and
                // then stored.
                String name = super.getName();
                if (name == null) {
                    name = genName(PersisterCache.this.getName());
                    super.setName(name);
                }
                return name;
            }
        };
    }

    @Override
    public String getName() {
        return m_Name;
    }

    public void setPersisterId(int persisterId) {
        if (persisterId < 0 || persisterId > 0xFF) {
            throw new IllegalArgumentException(
                    "存储器ID范围必须为1~255，现时参数：" + persisterId);
        }
        m_PersisterId = persisterId;
    }

    public int getPersisterId() {
        return m_PersisterId;
    }

    public void setFlusher(Flusher flusher) {
        m_Cache.setFlusher(flusher);
    }

    /**
     * 返回0x0100~0xFFFF之间的序号，低8位为存储器ID
     */
    private final int incOrdinal() {
        synchronized (m_Lock) {
            // The high byte cycles from 0x01 to 0xFF: from 0xFF00, adding 0x100 gives 0x10000,
            // which wraps to 0x100. With persister id 3, that returns 0x103.
            m_Ordinal += 0x100;
            if (m_Ordinal > 0xFFFF) {
                m_Ordinal = 0x100;
            }
            return m_Ordinal | m_PersisterId;
        }
    }

    @Override
    final public UniteId getNewId() {
        return getNewId(null);
    }

    @Override
    public UniteId getNewId(String prefix) {
        StringBuilder sb;
        if (prefix != null && prefix.length() > 0) {
            sb = new StringBuilder(prefix.length() + 8 + 1 + 4);
            sb.append(prefix);
        } else {
            sb = new StringBuilder(8 + 1 + 4);
        }
        // Id text is the optional prefix, the hex count of time units since MIN_TIME, a '-', then
        // the hex ordinal.
        Misc.toHexFixed((int) ((System.currentTimeMillis() - MIN_TIME) / MAX_TIME_UNIT), sb); // 以4秒为单位
        sb.append('-');
        Misc.toHexFixed((short) incOrdinal(), sb);
        // The id's type is this persister's name.
        return UniteId.valueOf(sb.toString(), getName(), null);
    }

    public void setMaxCache(int maxCache) {
        m_Cache.setMaxCapacity(maxCache);
    }

    public E getOfCache(String id) {
        // Looked up by UniteId.getUuid(id); putOfCache keys by getPersistenceId().getId(), and
        // removeOfCache uses the given id unchanged.
        return m_Cache.get(UniteId.getUuid(id));
    }

    public E putOfCache(E object) {
        return m_Cache.put(object.getPersistenceId().getId(), object);
    }

    public E removeOfCache(String id) {
        return m_Cache.discard(id);
    }

    @Override
    public void cleanup() {
        m_Cache.cleanup();
    }

    @Override
    public void flush(E object) {
        if (object == null) {
            throw new NullPointerException("param 'object' is null");
        }
        else if (!m_Cache.flush(object.getPersistenceId().getId(), object)) {
            throw new InvalidParameterException("flush failed => " + object.getPersistenceId());
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.norsato.tern.Persister#get(java.lang.String)
     */
    @Override
    public E get(String id) {
        // A null or empty id gives null; otherwise the id is retyped to this persister's name
        // before the cache lookup, which may load the object.
        return (id == null || id.length() == 0) ? null :
                get(UniteId.valueOf(id).changeType(getName()));
    }

    @Override
    public E get(UniteId id) {
        return (id == null) ? null : m_Cache.getHintLoad(id.getUuid());
    }

    @Override
    public boolean remove(String id) {
        return (id == null || id.length() == 0) ? false :
                remove(UniteId.valueOf(id).changeType(getName()));
    }

    @Override
    public boolean remove(UniteId id) {
        String uuid = id.getUuid();
        // Storage is deleted first. Then the pending-update mark and the cache entry are dropped,
        // so a later flush has nothing to write for this id.
        boolean ret = innerDelete(uuid);
        m_Cache.removeUpdating(uuid);
        m_Cache.remove(uuid);
        return ret;
    }

    @Override
    public void update(E object) {
        if (object == null) {
            throw new NullPointerException("param 'object' is null");
        }
        UniteId unid = object.getPersistenceId();
        if (UniteId.isEmtpy(unid)) {
            throw new IllegalArgumentException("empty persistence id: " + object);
        }
        // When putUpdating returns false, the object is saved immediately under its own monitor,
        // with the listener callbacks around the save.
        if (m_Cache.putUpdating(unid.getId(), object) == false) {
            PersistentListener listener = null;
            if (object instanceof PersistentListener) {
                listener = (PersistentListener) object;
                listener.onBeforePersistence(this);
            }
            synchronized (object) {
                innerSave(object);
            }
            if (listener != null) {
                listener.onAfterPersistence(this);
            }
        }
    }

    @Override
    public boolean isUpdating(E instance) {
        return m_Cache.isUpdating(instance.getPersistenceId().getId());
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to the same instance or to a String matching the name.
        return (this == obj) ? true :
                (obj instanceof String) ? obj.equals(getName()) :
                false;
    }

    abstract protected E innerLoad(String key);

    abstract protected String innerSave(E o);

    abstract protected boolean innerDelete(String uuid);

}
