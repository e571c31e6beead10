/*
 * Caches values and threads changed entries onto a second doubly linked queue, headed by the
 * sentinel m_UpdatingHead, so they can be written out later. putUpdating and flush(key, value) put
 * an entry at the front of that queue. flush() walks the queue and passes each entry to saveEntry,
 * which here just unlinks it and reports whether it was queued. putUpdating also marks this object
 * on the attached Flusher, which calls flush() later, and flushHold and flushCommit count nested
 * holds and run flush() when the last one is released.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persister;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Flusher;

import java.util.concurrent.locks.Lock;

/**
 * 可以将一些缓存在内存中的对象及时保存到指定的输出流中。
 * 需要注意如果缓存入加入的对象较多，将导致同时维护一个更大的hashtable，从而占用更多内存开销。<br>
 * 内部缓存的对象，如果调用saveEntry返回true，表示该对象已经在saveEntry中完成了持久化。
 * 调用{@link #flush()}方法会要求系统内部对所有缓存进行一次集中检查。<br>
 * 线程安全
 */
public class CacheFlusher<K,V> extends Cache<K,V> implements Flusher.Flushing {

	public static final String VERSION_UPDATING = "...";
	transient Flusher m_Flusher;
	transient volatile int m_RefCount;
	// head of the list of entries waiting to be flushed
	final transient EntryExt<K, V> m_UpdatingHead = new EntryExt<K, V>(0, null, null, null);
	public void setFlusher(Flusher flusher) {
		m_Flusher = flusher;
	}
	public CacheFlusher() {
		this(16, 1024*1024*1024+65536);
	}	
	public CacheFlusher(int initSize, int maxSize) {
		super(initSize, maxSize, (short) 75, null);
		// The sentinel's updatingBefore points to itself and is never changed, so the sentinel
		// always counts as queued, while its updatingAfter becomes null whenever the queue
		// empties.
		m_UpdatingHead.updatingBefore = m_UpdatingHead;
	}
	/**
	 * flush all cached objects
	 */
	@Override
	public void flush() {
		if (m_UpdatingHead.updatingAfter == null) return;//没有新的或变化的对象
		final Lock lock = getLock();
		lock.lock();
		final long now = System.currentTimeMillis();
		try {
			int count = 0;
			EntryExt<K, V> e, first = m_UpdatingHead.updatingAfter;
			while(first != null) {
				e = first;
				// The successor is read before saveEntry, because saveEntry unlinks e and nulls
				// its links, which would otherwise end the walk.
				first = first.updatingAfter;
				if (this.saveEntry(e)) ++count;
			}
			if (count > 0 && Persister._TraceEnabled) {
				Persister._Logger.info(this.toString()+" => flush done("+count+"/"+size()+") use up(ms) "+(System.currentTimeMillis()-now));
			}
		} finally {
			lock.unlock();
		}		
	}	
	/**
	 * 将输出对象编入缓存并输出,失败时恢复到刷出前的版本.<li>
	 * <b>注意</b>这里flush(key,value)跟put(key,value)两个调用的语义完全不一样,而且可能不具有事务性
	 * @param key
	 * @param value 不能为null，如果调用的对象已经保存到flush指定的输出流中，则返回true，否则返回false。
	 */
	public boolean flush(K key, V val) {
		if (val == null) throw new NullPointerException("param 'value' is null");
		final Lock lock = getLock();
		lock.lock();
		boolean ret = false;
		// oldValue stays null unless val was installed but not saved; the finally block then
		// restores it, and does nothing if the lookup throws.
		V oldValue = null;
		EntryExt<K, V> entry = null;
		try {
			entry = (EntryExt<K, V>)this.getEntryAlway(key, false);
			// Values are compared by identity: an unqueued entry that already holds this same
			// object is left alone and counts as saved.
			if (entry.isUpdating() || entry.value!=val) {
				oldValue = entry.value;
				if (oldValue != val) {
					entry.value = val;//建立与外部的同步
					entry.removeUpdating();
					// Unlinking first stops an already queued entry from being spliced in twice;
					// it then sits right after the sentinel.
					entry.addUpdatingAfter(m_UpdatingHead);
				}
				if (saveEntry(entry)) {//val将被持久化
					this.top(entry);
					ret = true;
					// Example: the entry holds A and flush(k, B) installs and queues B; saveEntry
					// unlinks it and returns true, so B stays; had it returned false, A would be
					// put back.
					oldValue = null;
				} else {
					Persister._Logger.warn("saveEntry failed! "+ key+" => "+val);					
				}
			} else {
				if (Persister._WarnEnabled)
					Persister._Logger.warn("Ignore flush operation,object not changed "+key+" => "+val);
				ret = true;
			}
		} finally {//cleanup old value
			if (oldValue != null) entry.value = oldValue;
			lock.unlock();
		}
		return ret;
	}	
	@Override
	public void cleanup() {
		final Lock lock = getLock();
		lock.lock();
		try {
			flush();//will clear updatingXxx chain
			super.removeAll();
			EntryExt<K, V> e, first = m_UpdatingHead.updatingAfter;
			// Each leftover key is looked up again after removeAll, given its old value and queued
			// at the front, so the order reverses: A, B becomes B, A.
			m_UpdatingHead.updatingAfter = null;
			while (first != null) {
				e = (EntryExt<K, V>)this.getEntryAlway(first.key, false);
				e.value = first.value;
				e.addUpdatingAfter(m_UpdatingHead);				
				first = first.updatingAfter;
			}
		} finally {
			lock.unlock();
		}
	}
	/**
	 * puts the value and marks it as waiting to be flushed.
	 */
	public boolean putUpdating(K key, V val) {
		if (val == null) throw new NullPointerException("param 'value' is null");
		final Lock lock = getLock();
		lock.lock();
		try {
			EntryExt<K, V> entry = (EntryExt<K, V>)this.getEntryAlway(key, false);
			entry.value = val;
			this.top(entry);
			// Same unlink-then-relink as in flush(key, value), so an entry that is already queued
			// just moves to the front.
			entry.removeUpdating();
			entry.addUpdatingAfter(m_UpdatingHead);			
		} finally {
			lock.unlock();
		}
		if (m_Flusher != null) m_Flusher.mark(this);
		return true;
	}
	public boolean removeUpdating(final K key) {
		final Lock lock = getLock();
		lock.lock();
		try {
			final EntryExt<K,V> entry = (EntryExt<K,V>)getEntry(key);
			if (entry == null || !entry.isUpdating()) return false;
			entry.removeUpdating();
		} finally {
			lock.unlock();
		}
		return true;
	}	
	public boolean isUpdating(K key) {
		EntryExt<K,V> entry = (EntryExt<K,V>)getEntry(key);
		// Read without the lock; a key with no entry also answers true.
		return (entry == null || entry.isUpdating()); 
	}
	/**
	 * discards the entry; with a version given, only when the entry's version
	 * is neither VERSION_UPDATING nor equal to it.
	 * @param key
	 * @param version null to force discard
	 * @return
	 */
	public V discard(K key, String version) {
		V old = null;
		if (version == null) {//force discard
			old = this.discard(key);
		} else {
			EntryExt<K, V> entry = (EntryExt<K,V>)getEntry(key);
			if (entry != null) {
				String vc = entry.getVersion();
				// The constant is compared by identity, so only an entry holding that exact String
				// object is kept.
				if (VERSION_UPDATING != vc && !version.equals(vc)) {
					old = this.discard(key);
				}
			}
		}
		return old;
	}
	/**
	 * if a entry declared to updating
	 */
	@Override
	protected boolean isUpdating(HashEntry<K,V> entry) {
		return (entry instanceof EntryExt ? ((EntryExt<K,V>)entry).isUpdating() : this.isUpdating(entry.key));
	}	
	//override with HashEntry Ext class
	@Override
	protected HashEntry<K,V> createEntry(int h, HashEntry<K,V> next,
			K key, V val) {
		return new EntryExt<K,V>(h, next, key, val);
	}
	@Override
	public void flushHold() {
		final Lock lock = getLock();
		lock.lock();
		try {
			// Holds nest: hold, hold, commit leaves 1 and does not flush; the second commit
			// reaches 0 and flushes.
			m_RefCount++;
		} finally {
			lock.unlock();
		}		
	}
	@Override
	public void flushCommit() {
		final Lock lock = getLock();
		int v;
		lock.lock();
		try {
			v = --m_RefCount;
		} finally {
			lock.unlock();
		}
		if (v == 0) {
			this.flush();
		}
	}
	@Override
	protected boolean saveEntry(HashEntry<K,V> entry) {
		EntryExt<K,V> entryExt = (EntryExt<K,V>)entry;
		boolean ret;
		// Saving here only means leaving the queue: true for a queued entry, false otherwise.
		if (entryExt.isUpdating()) {
			entryExt.removeUpdating();
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}
	static class EntryExt<K,V> extends HashEntry<K,V> {
		volatile EntryExt<K,V> updatingAfter, updatingBefore;
		volatile String version;
		protected EntryExt(int h, HashEntry<K,V> n, K k, V v) {
			super(h, n, k, v);
		}
		final void setVersion(String version) {
			this.version = version;
		}
		final String getVersion() {
			return version;
		}
		final boolean isUpdating() {
			return !(this.updatingBefore == null && this.updatingAfter == null);
		}
		protected void addUpdatingAfter(EntryExt<K,V> entry) {
			updatingBefore = entry;
			updatingAfter = entry.updatingAfter;
			updatingBefore.updatingAfter = this;
			if (updatingAfter != null) updatingAfter.updatingBefore = this;			
		}
		protected void removeUpdating() {
			if (this.updatingBefore != null) this.updatingBefore.updatingAfter = this.updatingAfter;
			if (this.updatingAfter != null) this.updatingAfter.updatingBefore = this.updatingBefore;
			// Null links mark the entry as not queued; for an entry that is not in the queue this
			// changes nothing.
			this.updatingAfter = null;
			this.updatingBefore = null;
		}
	}
}
