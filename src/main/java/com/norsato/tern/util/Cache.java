/*
 * Keeps a size-bounded key/value cache as a power-of-two hash table of chained entries plus a
 * doubly linked recency list between two sentinel nodes; get, put and replace move an entry to
 * just after the head, and eviction takes entries from just before the tail. Public operations run
 * under one ReentrantLock, which getLock exposes, while trim and the protected helpers take no
 * lock and expect the caller to hold it. Bucket chains cannot be relinked once built, so removal
 * and rehash clone nodes and give each clone its original's place in the recency list. The top
 * bits of the max capacity carry options: one skips registration with CleanerForGC, through which
 * cleanupAtGC trims half the entries once the cache has grown past its initial capacity, and one
 * keeps weak references to evicted values so a later lookup of the key can recover them before
 * collection. Subclasses can hook loading and saving through loadEntry, isUpdating and saveEntry.
 */
package com.norsato.tern.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当前访问的元素插入到链表表头；Cache不支持元素锁定功能，请使用ReentrantLock实现。
 */
public class Cache<K, V> implements CleanerForGC.Cleanable {
	public final static Logger _Logger = LoggerFactory.getLogger(Cache.class);
	/**
	 * These flags are read once at class load, so a log level changed later at runtime is not
	 * reflected in these checks.
	 */
	public final static boolean _TraceEnabled = _Logger.isTraceEnabled();
	public final static boolean _DebugEnabled = _Logger.isDebugEnabled();
	public final static boolean _InfoEnabled = _Logger.isInfoEnabled();
	public final static boolean _WarnEnabled = _Logger.isWarnEnabled();

	/**
	 * The maximum capacity, used if a higher value is implicitly specified by
	 * either of the constructors with arguments. MUST be a power of two <=
	 * 1<<30.
	 */
	public final static int MAXIMUM_CAPACITY = 1 << 28;

	/**
	 * Min capacity for initial size. Should be a power of two.
	 */
	public final static int DEFAULT_INIT_CAPACITY = 16;

	/**
	 * The load factor for the hash table, in units of percent (1-100)
	 */
	public final static short DEFAULT_LOAD_FACTOR = 75;

	/**
	 * 禁止在GC时Cache的trim. Maxcapacity的最高位
	 */
	public final static int OPTION_NOT_CLEANUPATGC = 1 << 31;
	/**
	 * When set, and OPTION_NOT_CLEANUPATGC is not, evicted values are kept in m_Discards under
	 * weak references.
	 */
	public final static int OPTION_DISCARD = 1 << 30;
	/**
	 * The shift leaves bits 29 to 31 set, so masking maxCapacity with the complement of this mask
	 * leaves the real capacity in the low 29 bits.
	 */
	public final static int OPTION_MASK = 0x1FFFFFFF << 29;

	/**
	 * One shared zero-length array serves every empty table; it holds no elements, so the
	 * unchecked cast in emptyTable never meets an element of the wrong type.
	 */
	@SuppressWarnings("rawtypes")
	private final static HashEntry<?, ?>[] _nil = new HashEntry[0];

	@SuppressWarnings("unchecked")
	private final static <K, V> HashEntry<K, V>[] emptyTable() {
		return (HashEntry<K, V>[]) _nil;
	}

	// 	Fields
	private volatile int m_Size; // 个数
	/**
	 * Raw value with option bits included; it is always masked with ~OPTION_MASK before being
	 * compared with a size.
	 */
	protected volatile int m_MaxCapacity; // 建立时的最大个数
	/**
	 * Load factor in percent: threshold = table length * m_LoadFactor / 100.
	 */
	protected final short m_LoadFactor;
	protected final transient ReentrantLock m_Lock;
	private volatile HashEntry<K, V>[] m_Table;
	/**
	 * Size at which addEntry doubles the table.
	 */
	protected volatile int m_Threshold;
	/**
	 * Power-of-two capacity chosen at construction, or 0 if 0 was requested; cleanupAtGC does
	 * nothing while the size is at or below it.
	 */
	private final int m_InitialCapacity;
	/**
	 * m_Head.after is the most recently used entry and m_Tail.before the least; m_Head.before and
	 * m_Tail.after point to themselves, which is how trim and cleanup detect the ends of the list.
	 */
	protected final transient HashEntry<K, V> m_Head;// LRU Head
	protected final transient HashEntry<K, V> m_Tail;// LRU Tail
	private String m_Name;

	/**
	 * Null unless OPTION_DISCARD is set without OPTION_NOT_CLEANUPATGC; slots may hold null or
	 * cleared references and are reused by discard.
	 */
	private final List<DiscardEntry<K, V>> m_Discards;// 使用WeakReference, 如果Discards仅有本变量引用，可以回收。

	/**
	 * Pairs a strongly held key with a weak reference to the evicted value, so retrieve can still
	 * match by key after the value has been collected.
	 */
	private static class DiscardEntry<K, V> extends WeakReference<V> {
		public final K key;

		public DiscardEntry(K key, V referent) {
			super(referent);
			this.key = key;
		}
	}

	// Entry
	protected static class HashEntry<K, V> {
		private final int hash;
		/**
		 * Final, so a chain cannot be relinked in place; removeEntry and rehash rebuild the front
		 * of a chain with fresh nodes instead.
		 */
		private final HashEntry<K, V> next;
		public final K key;
		public volatile V value;
		/**
		 * Recency-list links, independent of the bucket chain; both are null after remove or
		 * clear.
		 */
		private volatile HashEntry<K, V> before, after; // LRU Link

		protected HashEntry(int h, HashEntry<K, V> n, K k, V v) {
			hash = h;
			next = n;
			key = k;
			value = v;
			before = after = this;
		}

		/**
		 * Tolerates null neighbours, so calling it again on an entry that is already unlinked
		 * changes nothing.
		 */
		protected final void remove() {
			if (before != null)
				before.after = after;
			if (after != null)
				after.before = before;
			before = after = null;
		}

		protected final void addBefore(HashEntry<K, V> entry) {
			after = entry;
			before = entry.before;
			before.after = this;
			after.before = this;
		}

		/**
		 * Splices this entry in right after the given one; removeEntry and rehash use it so a
		 * clone takes its original's place before the original is cleared.
		 */
		protected final void addAfter(HashEntry<K, V> entry) {
			before = entry;
			after = entry.after;
			if (before != null)
				before.after = this;
			if (after != null)
				after.before = this;
		}

		/**
		 * Used once a node has left its bucket chain or been replaced by a clone; the key is kept
		 * and only the value is dropped.
		 */
		protected final void clear() {
			remove();
			value = null;
		}

		public final HashEntry<K, V> getBefore() {
			return before;
		}

		public final HashEntry<K, V> getAfter() {
			return after;
		}

		public final HashEntry<K, V> getNext() {
			return next;
		}
	}

	/**
	 * Appends the current time, as formatted by Misc.formatCompactGMT, to the given prefix, or to
	 * "Cache-" when the name is null.
	 */
	public final static String genName(final String name) {
		return (name == null) ? "Cache-" + Misc.formatCompactGMT(new Date())
				: name + Misc.formatCompactGMT(new Date());
	}

	// Construction
	public Cache() {
		this(DEFAULT_INIT_CAPACITY, MAXIMUM_CAPACITY, DEFAULT_LOAD_FACTOR, genName(null));
	}

	public Cache(final String name) {
		this(DEFAULT_INIT_CAPACITY, MAXIMUM_CAPACITY, DEFAULT_LOAD_FACTOR, name);
	}

	public Cache(final int initialCapacity) {
		this(initialCapacity, MAXIMUM_CAPACITY, DEFAULT_LOAD_FACTOR, genName(null));
	}

	public Cache(final int initialCapacity, final int maxCapacity) {
		this(initialCapacity, maxCapacity, DEFAULT_LOAD_FACTOR, genName(null));
	}

	/**
	 * Example: new Cache(100, 1 << 28, (short) 75, n) rounds 100 up to a 128-slot table with
	 * threshold 75 * 128 / 100 = 96. A maxCapacity above MAXIMUM_CAPACITY is clamped while its
	 * option bits are kept.
	 */
	public Cache(int initialCapacity, int maxCapacity, final short loadFactor,
			final String name) {
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal initial capacity: "
					+ initialCapacity);
		m_MaxCapacity = maxCapacity;
		int mc = maxCapacity & ~(OPTION_MASK);
		if (mc > MAXIMUM_CAPACITY) {
			mc = MAXIMUM_CAPACITY;
			m_MaxCapacity = maxCapacity & (OPTION_MASK) | mc;
		}
		if (initialCapacity > mc)
			initialCapacity = mc;
		if (loadFactor <= 0)
			throw new IllegalArgumentException("Illegal load factor: "
					+ loadFactor);
		m_LoadFactor = loadFactor;
		m_Lock = new ReentrantLock();

		int ic = 1;
		if (initialCapacity != 0) {
			while (ic < initialCapacity)
				ic <<= 1;
			m_Table = new HashEntry[ic];
			// A table already at the real capacity never grows, because addEntry trims instead of
			// rehashing there, so the threshold is the full length.
			if (m_Table.length == mc)
				m_Threshold = m_Table.length;
			else
				m_Threshold = m_LoadFactor * ic / 100;
		} else {
			m_Table = emptyTable();
			m_Threshold = 0;
			ic = 0;
		}

		m_InitialCapacity = ic;
		m_Head = new HashEntry<K, V>(0, null, null, null);// LRU Head
		m_Tail = new HashEntry<K, V>(0, null, null, null);// LRU Tail
		// Empty recency list: head and tail point at each other, and each end points to itself on
		// its outer side.
		m_Head.after = m_Tail;
		m_Head.before = m_Head;
		m_Tail.before = m_Head;
		m_Tail.after = m_Tail;
		m_Name = name;
		// OPTION_NOT_CLEANUPATGC takes precedence: with it set, no discard list is kept even if
		// OPTION_DISCARD is set too.
		if (OPTION_NOT_CLEANUPATGC == (m_MaxCapacity & OPTION_NOT_CLEANUPATGC))
			m_Discards = null;
		else if (OPTION_DISCARD == (m_MaxCapacity & OPTION_DISCARD))
			m_Discards = new ArrayList<DiscardEntry<K, V>>(0);
		else
			m_Discards = null;
		// cleanupAtGC checks the same bit again before trimming.
		if (OPTION_NOT_CLEANUPATGC != (m_MaxCapacity & OPTION_NOT_CLEANUPATGC))
			CleanerForGC.register(this);
	}

	public void setName(final String name) {
		synchronized (this) {
			m_Name = name;
		}
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * Callers can hold this lock across several calls to make them atomic together; each method
	 * here locks it again, which a ReentrantLock allows.
	 */
	public Lock getLock() {
		return m_Lock;
	}

	/**
	 * Returns the previous raw value and trims the least recently used excess at once when the new
	 * capacity is below the size. m_Discards is final and GC registration happens in the
	 * constructor, so option bits changed here only affect later checks of m_MaxCapacity such as
	 * the one in cleanupAtGC.
	 */
	public int setMaxCapacity(int max) {
		m_Lock.lock();
		try {
			int result = m_MaxCapacity;
			m_MaxCapacity = max;
			int mc = m_MaxCapacity & ~(OPTION_MASK);
			if (size() > mc)
				trim(size() - mc);
			return result;
		} finally {
			m_Lock.unlock();
		}
	}

	public int size() {
		return m_Size;
	}

	/**
	 * Returns null both for an absent key and for an entry holding null; a missing key is neither
	 * loaded nor recovered from the discard list.
	 */
	public V get(final K key) {
		m_Lock.lock();
		try {
			HashEntry<K, V> e = getEntry(key);
			if (e == null)
				return null;
			top(e);
			return e.value;
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * getAllowRecycle不使用loadEntry，取不到时仅从Discards列表取回尚未被GC的数据。
	 */
	public V getAllowRecycle(final K key) {
		// A hit is returned without moving the entry; a miss consults only the discard list, and a
		// recovered value is inserted at the front. Nothing is inserted when retrieve returns
		// null.
		m_Lock.lock();
		try {
			final int hash = hash(key);
			final HashEntry<K, V>[] tab = m_Table;
			final int index = indexFor(hash, tab.length);
			final HashEntry<K, V> first = tab[index];
			HashEntry<K, V> e;
			for (e = first; e != null; e = e.next) {
				if (e.hash == hash && key.equals(e.key))
					break;
			}
			if (e != null)
				return e.value;

			V v = retrieve(key);
			if (v != null) {
				e = addEntry(tab, hash, key);
				e.value = v;
			}
			return v;
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * 取不到时先从Discards列表取回，再使用loadEntry加载
	 */
	public V getHintLoad(final K key) {
		m_Lock.lock();
		try {
			// getEntryAlway inserts an entry on a miss even when neither the discard list nor
			// loadEntry yields a value, so a key with a null value can stay cached; only non-null
			// values are moved to the front.
			HashEntry<K, V> e = getEntryAlway(key, true);
			if (e.value != null)
				top(e);
			return e.value;
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * Same as getHintLoad(key), except that the supplied loader replaces loadEntry on a miss; the
	 * discard list is still tried first.
	 */
	public V getHintLoad(final K key, final Loader<K, V> loader) {
		m_Lock.lock();
		try {
			HashEntry<K, V> e = getEntryAlway(key, loader);
			if (e.value != null)
				top(e);
			return e.value;
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * Returns the previous value, or null for a new key; a new key also drops any record of it
	 * from the discard list.
	 */
	public V put(final K key, final V value) {
		m_Lock.lock();
		try {
			HashEntry<K, V> e = getEntryAlway(key, false);
			V result = e.value;
			e.value = value;
			top(e);
			return result;
		} finally {
			m_Lock.unlock();
		}
	}

	public V remove(final K key) {
		m_Lock.lock();
		try {
			HashEntry<K, V> e = getEntry(key);
			if (e == null)
				return null;
			V result = e.value;
			removeEntry(e);
			return result;
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * The value is recorded on the discard list, if one is kept, before removeEntry clears it, so
	 * a later lookup can recover it until it is collected.
	 */
	public V discard(K key) {
		m_Lock.lock();
		try {
			final HashEntry<K, V> e = getEntry(key);
			if (e == null)
				return null;
			V result = e.value;
			discard(e);
			removeEntry(e);
			return result;
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * An existing value is returned without moving its entry. On a miss the discard list is not
	 * consulted; if loadEntry yields a value it is stored instead of the argument, and the
	 * argument is returned either way.
	 */
	public V putIfAbsent(final K key, V value) {
		m_Lock.lock();
		try {
			final int hash = hash(key);
			final int index = indexFor(hash, m_Table.length);
			final HashEntry<K, V> first = m_Table[index];
			HashEntry<K, V> e;
			for (e = first; e != null; e = e.next) {
				if (e.hash == hash && key.equals(e.key))
					break;
			}
			if (e != null)
				return e.value;

			V v = loadEntry(key);
			if (v == null) {
				e = addEntry(m_Table, hash, key);
				e.value = value;
			} else {
				e = addEntry(m_Table, hash, key);
				e.value = v;
			}
			top(e);
		} finally {
			m_Lock.unlock();
		}
		return value;
	}

	/**
	 * Matches by identity or by equals, so a null oldValue matches only a null current value.
	 */
	public boolean replace(final K key, final V oldValue, final V newValue) {
		m_Lock.lock();
		try {
			HashEntry<K, V> e = getEntry(key);
			if (e == null)
				return false;

			if (((oldValue == e.value) || (oldValue != null && oldValue
					.equals(e.value)))) {
				e.value = newValue;
				top(e);
				return true;
			}
			return false;
		} finally {
			m_Lock.unlock();
		}

	}

	public V replace(final K key, final V value) {
		m_Lock.lock();
		try {
			HashEntry<K, V> e = getEntry(key);
			if (e == null)
				return null;

			V v = e.value;
			e.value = value;
			top(e);
			return v;
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * Compares values by identity, not equals, and scans every bucket, so its cost grows with the
	 * table length.
	 */
	public boolean contains(final V value) {
		m_Lock.lock();
		try {
			final HashEntry<K, V>[] tab = m_Table;
			for (int i = 0; i < tab.length; ++i) {
				HashEntry<K, V> e = tab[i];
				if (e != null)
					for (; e != null; e = e.next) {
						if (value == e.value)
							return true;
					}
			}
			return false;
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public void cleanupAtGC() {
		if (OPTION_NOT_CLEANUPATGC == (m_MaxCapacity & OPTION_NOT_CLEANUPATGC))
			return;
		// The volatile size is read before locking. Example: with initial capacity 16 and 40
		// entries, trim(20) evicts the 20 least recently used and leaves 20.
		if (size() <= m_InitialCapacity)
			return;
		m_Lock.lock();
		try {
			final int oldSize = size();
			trim(size() / 2);
			if (_TraceEnabled)
				_Logger.info("cleanup cache entry:(" + getName() + ")" + size()
						+ "/" + oldSize);
		} finally {
			m_Lock.unlock();
		}
	}

	// ///////////////////////////////////////////////////////

	public void cleanup() {
		m_Lock.lock();
		try {
			// Walks from most to least recent and stops at the tail, whose after link points to
			// itself; each value goes to saveEntry and the discard list before it is nulled, then
			// removeAll resets the structure.
			HashEntry<K, V> p = m_Head.after;
			while (p.after != p) {
				saveEntry(p);
				discard(p);
				p.value = null;
				p = p.after;
			}
			removeAll();
		} finally {
			m_Lock.unlock();
		}
	}

	public void removeAll() {
		m_Lock.lock();
		try {
			// Old nodes are not unlinked one by one: resetting the table and the sentinels drops
			// them all, and rehash then builds a fresh 16-slot table with threshold 12. The
			// discard list is left as it is.
			m_Table = emptyTable();
			m_Threshold = 0;
			m_Size = 0;
			m_Head.after = m_Tail;
			m_Head.before = m_Head;
			m_Tail.before = m_Head;
			m_Tail.after = m_Tail;
			rehash();
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * 抛弃LRU最小的部分。可以使用saveEntry记录最后的状态。
	 */
	public void trim(final int size) {
		// Within this class trim always runs under m_Lock. The loop stops once m_Tail.before is
		// m_Head, whose before link points to itself, so asking for more than the size just
		// empties the cache.
		for (int i = 0; (i < size && m_Tail.before != m_Tail.before.before); ++i) {
			// saveEntry and discard must run before removeEntry, because removeEntry clears the
			// value. Only an entry waiting to be saved needs saveEntry.
			if (isUpdating(m_Tail.before))
				saveEntry(m_Tail.before);
			discard(m_Tail.before);
			removeEntry(m_Tail.before);
		}
	}

	public void dump() {
		m_Lock.lock();
		try {
			final HashEntry<K, V>[] tab = m_Table;
			for (int i = 0; i < tab.length; ++i) {
				HashEntry<K, V> e = tab[i];
				if (e != null)
					for (; e != null; e = e.next) {
						_Logger.debug(e.key + " => " + e.value);
						if (i != indexFor(e.hash, tab.length))
							_Logger.warn("Illegal hash entry '" + e.hash
									+ "'(" + indexFor(e.hash, tab.length)
									+ ") on index " + i);
					}
			}
		} finally {
			m_Lock.unlock();
		}
	}

	// protected methods

	protected HashEntry<K, V> getHead() {
		return m_Head;
	}

	protected HashEntry<K, V> getTail() {
		return m_Tail;
	}


	/**
	 * 抛弃该元素，不对顺序进行任何调整 最后调用：e.clear()
	 */
	protected boolean removeEntry(final HashEntry<K, V> e) {
		// Because next links are final, every node ahead of e in its bucket is cloned onto e.next
		// in reverse order, and each clone takes its original's recency position. Example: chain
		// A->B->e->C becomes B'->A'->C.
		final HashEntry<K, V>[] tab = m_Table;
		final int hash = e.hash;
		final int index = indexFor(hash, tab.length);
		final HashEntry<K, V> first = tab[index];
		if (first != null) {
			HashEntry<K, V> newFirst = e.next;
			HashEntry<K, V> p;
			for (p = first; p != e; p = p.next) {
				if (p == null) {
					// Should never get here
					e.clear();
					_Logger.warn("Notfind entry(" + getName() + ".2): "
							+ e.key + "(" + index + "/" + hash + ")");
					break;
				}
				newFirst = createEntry(p.hash, newFirst, p.key, p.value);
				newFirst.addAfter(p);
				p.clear();
			}
			tab[index] = newFirst;
			--m_Size;
			e.clear();
			return true;
		}
		e.clear();
		_Logger.warn("Notfind entry(" + getName() + ".1): " + e.key + "("
				+ index + "/" + hash + ")");
		return false;
	}

	/**
	 * 不调整LRU
	 */
	protected HashEntry<K, V> getEntry(final K key) {
		// The key must not be null, since hash calls its hashCode.
		final int hash = hash(key);
		final int index = indexFor(hash, m_Table.length);
		final HashEntry<K, V> first = m_Table[index];
		HashEntry<K, V> e;
		for (e = first; e != null; e = e.next) {
			if (e.hash == hash && key.equals(e.key))
				break;
		}
		return e;
	}

	/**
	 * With loading, a miss tries the discard list and then loadEntry and inserts whatever results,
	 * null included; without loading, it inserts a null value for the caller to fill.
	 */
	protected HashEntry<K, V> getEntryAlway(final K key, boolean loading) {
		final int hash = hash(key);
		final HashEntry<K, V>[] tab = m_Table;
		final int index = indexFor(hash, tab.length);
		final HashEntry<K, V> first = tab[index];
		HashEntry<K, V> e;
		for (e = first; e != null; e = e.next) {
			if (e.hash == hash && key.equals(e.key))
				break;
		}
		if (e == null) {
			if (loading) {
				V value = retrieve(key);
				if (value == null)
					value = loadEntry(key);
				e = addEntry(tab, hash, key);
				e.value = value;
			} else {
				// A value put now supersedes one of this key on the discard list.
				retrieve(key);
				e = addEntry(tab, hash, key);
			}
		}
		return e;
	}

	protected HashEntry<K, V> getEntryAlway(final K key, final Loader<K, V> loader) {
		final int hash = hash(key);
		final HashEntry<K, V>[] tab = m_Table;
		final int index = indexFor(hash, tab.length);
		final HashEntry<K, V> first = tab[index];
		HashEntry<K, V> e;
		for (e = first; e != null; e = e.next) {
			if (e.hash == hash && key.equals(e.key))
				break;
		}
		if (e == null) {
			V value = retrieve(key);
			if (value == null)
				value = loader.load(key);
			e = addEntry(tab, hash, key);
			e.value = value;
		}
		return e;
	}

	/**
	 * 增加一个Element. 此方法和getEntry等不提供锁功能，上层调用者需要加锁
	 */
	protected HashEntry<K, V> addEntry(HashEntry<K, V>[] tab, final int hash,
			final K key) {
		// At the real capacity eviction takes precedence over growth: mc - m_Size is never
		// positive there, so v becomes 8. Example: capacity 100 holding 100 entries trims 8,
		// leaving 92 before this insert. Otherwise the table doubles at the threshold, and tab
		// must be reassigned because rehash returns a new array.
		int mc = m_MaxCapacity & ~(OPTION_MASK);
		if (m_Size >= mc) {
			int v = mc - m_Size;
			if (v < 8)
				v = 8;
			trim(v);
		} else if (m_Size >= m_Threshold)
			tab = rehash();
		final int index = indexFor(hash, tab.length);
		HashEntry<K, V> first = tab[index];
		// The new node heads its bucket with a null value and is linked after m_Head as the most
		// recent entry; callers set the value.
		HashEntry<K, V> e = createEntry(hash, first, key, null);
		tab[index] = e;
		++m_Size;
		e.addAfter(m_Head);
		return e;
	}

	/**
	 * 将当前插入到队列首
	 */
	protected void top(final HashEntry<K, V> e) {
		// Entries that trim reaches at the tail are the ones least recently passed through here or
		// through addEntry.
		e.remove();
		e.addAfter(m_Head);
	}

	protected HashEntry<K, V>[] rehash() {
		HashEntry<K, V>[] oldTable = m_Table;
		final int oldCapacity = oldTable.length;

		// Once the table reaches MAXIMUM_CAPACITY it stays there, and the threshold is left
		// unchanged.
		if (oldCapacity >= MAXIMUM_CAPACITY)
			return oldTable;

		int newCapacity = (oldCapacity < 1) ? DEFAULT_INIT_CAPACITY
				: oldCapacity << 1;
		if (newCapacity > MAXIMUM_CAPACITY)
			newCapacity = MAXIMUM_CAPACITY;
		@SuppressWarnings("unchecked")
		HashEntry<K, V>[] newTable = new HashEntry[newCapacity];
		// Example: growing from 16 to 32 slots gives a threshold of 32 * 75 / 100 = 24.
		m_Threshold = newTable.length * m_LoadFactor / 100;
		// Holds the length, not a mask; indexFor subtracts one itself.
		final int sizeMask = newTable.length;
		for (int i = 0; i < oldCapacity; i++) {
			final HashEntry<K, V> e = oldTable[i];
			if (e != null) {
				HashEntry<K, V> next = e.next;
				final int idx = indexFor(e.hash, sizeMask);
				if (next == null)
					// optimize for only 1 entry
					newTable[idx] = e;
				else {
					// reuse the trailing run of nodes that land in the same bucket
					HashEntry<K, V> lastRun = e;
					// lastRun ends at the first node of the tail whose nodes all map to one new
					// bucket; that tail moves whole, and only nodes before it are cloned.
					int lastIdx = idx;
					for (HashEntry<K, V> last = next; last != null; last = last.next) {
						final int k = indexFor(last.hash, sizeMask);
						if (k != lastIdx) {
							lastIdx = k;
							lastRun = last;
						}
					}
					newTable[lastIdx] = lastRun;

					// clone all remaining nodes
					for (HashEntry<K, V> p = e; p != lastRun; p = p.next) {
						final int k = indexFor(p.hash, sizeMask);
						HashEntry<K, V> n = newTable[k];
						n = createEntry(p.hash, n, p.key, p.value);
						newTable[k] = n;
						n.addAfter(p);
						p.clear();
					}
				}
			}
		}

		return m_Table = newTable;
	}

	protected HashEntry<K, V> createEntry(int h, HashEntry<K, V> n,
			final K k, final V v) {
		return new HashEntry<K, V>(h, n, k, v);
	}

	protected V loadEntry(K key) {
		// do nothing
		return null;
	}

	/**
	 * 元素是否在等待保存；基类不记录待保存的元素
	 */
	protected boolean isUpdating(final HashEntry<K, V> entry) {
		return false;
	}

	protected boolean saveEntry(final HashEntry<K, V> entry) {
		// do nothing!
		return true;
	}

	/**
	 * length must be a power of two so that length - 1 is a bit mask; for example, hash 37 with
	 * length 16 gives 37 & 15 = 5.
	 */
	protected static int indexFor(int h, final int length) {
		return h & (length - 1);
	}

	/**
	 * Mixes the bits of hashCode so that higher bits also affect the low bits indexFor keeps.
	 */
	protected static int hash(Object x) {
		int h = x.hashCode();
		h += ~(h << 9);
		h ^= (h >>> 14);
		h += (h << 4);
		return h ^ (h >>> 10);
	}

	@Override
	public String toString() {
		String r = getName();
		return r == null ? super.toString() : r;
	}

	public static interface Loader<K, V> {
		V load(K key);
	}

	/**
	 * Scans from the end: a record already holding the same value object stops the call with a
	 * warning, and a null slot or cleared reference is noted as reusable, so pos ends at the
	 * lowest such index. With no free slot the list grows, unless it already exceeds 1 << 17 =
	 * 131072 entries, in which case the value is not recorded.
	 */
	private void discard(HashEntry<K, V> e) {
		if (null == m_Discards || null == e.value)
			return;

		int pos = -1;
		final V v = e.value;
		for (int i = m_Discards.size() - 1; (i >= 0); --i) {
			final DiscardEntry<K, V> wr = m_Discards.get(i);
			if (wr != null && wr.get() == v) {
				if (_WarnEnabled)
					_Logger.warn("discard element(exist at " + i + "):"
							+ e.key.toString());
				return;
			}
			if (wr == null || wr.get() == null) {
				if (wr != null)
					m_Discards.set(i, null);
				pos = i;
			}
		}
		if (-1 == pos) {
			if (m_Discards.size() > (1 << 17)) {
				_Logger.warn("discard list oversize: " + m_Discards.size());
				return;
			}
			m_Discards.add(new DiscardEntry<K, V>(e.key, v));
			if (_TraceEnabled)
				_Logger.info("discard element(add at " + m_Discards.size()
						+ "):" + e.key.toString());
		} else {
			m_Discards.set(pos, new DiscardEntry<K, V>(e.key, v));
			if (_TraceEnabled)
				_Logger.info("discard element(replace at " + pos + "):"
						+ e.key.toString());
		}
	}

	/**
	 * Scans from the end for the key; a match consumes the record by nulling its slot and returns
	 * its value, or null if that value was already collected. Empty or cleared slots at the end of
	 * the list are removed during the scan.
	 */
	private V retrieve(final K key) {
		if (m_Discards == null)
			return null;

		for (int i = m_Discards.size() - 1; (i >= 0); --i) {
			final DiscardEntry<K, V> de = m_Discards.get(i);
			if (de != null && key.equals(de.key)) {
				V v = de.get();
				m_Discards.set(i, null);
				if (_TraceEnabled) {
					if (v != null)
						_Logger.info("retrieve element from discards:"
								+ key.toString());
					else
						_Logger.info("too late,element be GC:" + key.toString());
				}
				// Only a matching record at the very end is removed; earlier ones stay as null
				// slots for discard to reuse.
				if (i + 1 == m_Discards.size()) {
					m_Discards.remove(i);
					if (_TraceEnabled)
						_Logger.info("Remove last element at discards: "
								+ de.key.toString());
				}
				return v;
			}
			if ((de == null || de.get() == null)
					&& (i + 1 == m_Discards.size())) {
				m_Discards.remove(i);
				if (_TraceEnabled)
					_Logger.info("Remove last <null> element at discards");
			}
		}
		return null;
	}
}
