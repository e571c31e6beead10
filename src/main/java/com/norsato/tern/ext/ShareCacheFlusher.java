/*
 * One cache shared by several PersisterCache instances, each registered under its type name.
 * loadEntry and saveEntry pick the persister from the type part of the key via UniteId.getType,
 * then run the same listener and version steps as PersisterCache's private cache. A key whose type
 * has no registered persister raises NoSuchElementException.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Cache;

import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 所有PersistCache可共享的缓存空间，
 * 存在于内存中的当前版本的缓存空间.
 */
public class ShareCacheFlusher extends CacheFlusher<String, Persistent> {
    /**
     * Copy-on-write lets lookups scan the list while persisters register.
     */
    final CopyOnWriteArrayList<PersisterCache<? extends Persistent>> m_Persisters =
        new CopyOnWriteArrayList<PersisterCache<? extends Persistent>>();

    public ShareCacheFlusher() {
    }

    public ShareCacheFlusher(int initSize, int maxSize) {
        super(initSize, maxSize);
    }

    void register(PersisterCache<? extends Persistent> persister) {
        String type = persister.getName();
        if (type == null || type.length() == 0) {
            throw new IllegalArgumentException("要注册的持久器没有持久对象类型名："+persister);
        }
        // addIfAbsent compares with PersisterCache.equals, which here matches only the same
        // instance, so a different persister with the same name is still added and getPersister
        // returns the earlier one.
        if(!m_Persisters.addIfAbsent(persister)){
            throw new IllegalArgumentException("已有重复的持久器：" + persister + " => " + type);
        }
    }

    @SuppressWarnings("unchecked")
    PersisterCache<Persistent> getPersister(String type) {
        // Linear scan in registration order, comparing by name.
        for (PersisterCache<? extends Persistent> p : m_Persisters) {
            if (type.equals(p.getName())) {
                return (PersisterCache<Persistent>)p;
            }
        }
        throw new NoSuchElementException("没找到持久器："+type);
    }

    /**
     * 注意：依赖于入参对象的持久器加载对象
     */
    @Override
    protected Persistent loadEntry(String key) {
        PersisterCache<? extends Persistent> persister = getPersister(UniteId.getType(key));
        Persistent object = persister.innerLoad(key);
        if (object != null && object instanceof PersistentListener) {
            PersistentListener listener = (PersistentListener)object;
            listener.onAfterReflect(persister);
        }
        return object;
    }

    /**
     * 注意：依赖于入参对象的持久器存储对象
     */
    @Override
    @SuppressWarnings("unchecked")
    protected boolean saveEntry(Cache.HashEntry<String,Persistent> entry) {
        // The persister is resolved before the entry is touched, so an unknown type throws without
        // changing the updating mark.
        PersisterCache<Persistent> persister = getPersister(UniteId.getType(entry.key));
        EntryExt<String,Persistent> e = (EntryExt<String,Persistent>)entry;
        boolean b = false;
        if (!e.isUpdating()) {
            if (Persister._TraceEnabled) {
                Persister._Logger.info(entry.key + " not changed.");
            }
        } else {
            if (entry.value != null) {
                e.setVersion("...");
                PersistentListener listener = null;
                if (entry.value instanceof PersistentListener) {
                    listener = (PersistentListener) entry.value;
                    listener.onBeforePersistence(persister);
                }
                e.setVersion(persister.innerSave(entry.value));
                if (listener != null) {
                    listener.onAfterPersistence(persister);
                }
            } else if (Persister._WarnEnabled) {
                Persister._Logger.warn(entry.key + " is value null.");
            }
            e.removeUpdating();
            b = true;
        }
        return b;
    }
}
