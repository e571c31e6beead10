/*
 * Counts integers per string id in a hash table whose bucket chains never change once built, so
 * lookups can scan without the lock. Every entry also sits in a doubly linked list between the
 * sentinels m_Head and m_Tail, which orderUp and orderDown keep ordered by total, highest first.
 * Updates take m_Lock, create the id on first use, change the count and then move the entry along
 * that list. Once the count reaches m_MaxCapacity, each new id evicts up to four entries from the
 * low end, and each is flushed first. loadEntry, flushEntry, removeEntry and syncEntrys are hooks
 * whose versions here do little beyond recording snapshots.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Counter;
import com.norsato.tern.ResultPage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 基于轻量级计算统计的一些基本数据类
 */
public abstract class DistributeCounter implements Counter {

	protected static final int MAXIMUM_CAPACITY = 1 << 16;
	protected static final int OPTION_AUTO_CREATED = 1;
	protected static final int OPTION_SAFE = 2;
	protected static final int OPTION_NONE = 0;

	protected volatile int m_Threshold;//(capacity * 75/100),when m_Size >= threshold will rehash
	protected volatile int m_Size;
	protected volatile EntryExt[] m_Table;
	protected final transient Lock m_Lock;
	final protected int m_MaxCapacity;
	// ends of the list ordered by total, highest first
	protected transient volatile EntryExt m_Head, m_Tail;

	public DistributeCounter() {
		this(16, MAXIMUM_CAPACITY);
	}
	public DistributeCounter(int initialCapacity) {
		this(initialCapacity, MAXIMUM_CAPACITY);
	}
	public DistributeCounter(int initialCapacity, int maxCapacity) {
		m_MaxCapacity = maxCapacity;
		int capacity = 1;
		// Rounds up to a power of two, as indexFor needs: 20 gives 32 with threshold 24.
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}
		m_Table = new EntryExt[capacity];
		m_Lock = new ReentrantLock();
		m_Threshold = capacity * 75 / 100;
		m_Head = new EntryExt(0, null, null, Integer.MAX_VALUE);
		m_Tail = new EntryExt(0, null, null, Integer.MIN_VALUE);
		m_Head.after = m_Tail;
		// Each sentinel links to itself at its outer end, which is how the loops find the ends.
		m_Head.before = m_Head;
		m_Tail.before = m_Head;
		m_Tail.after = m_Tail;
	}
	public int size() {
		return m_Size;
	}
	// Method
	public int inc(final String id) {
		m_Lock.lock();
		try {
			EntryExt e = getEntry(id, OPTION_AUTO_CREATED);
			int v = e.inc();
			e.orderUp();
			return v;
		} finally {
			m_Lock.unlock();
		}
	}
	public int dec(final String id) {
		m_Lock.lock();
		try {
			EntryExt e = getEntry(id, OPTION_AUTO_CREATED);
			int v = e.dec();
			e.orderDown();
			return v;
		} finally {
			m_Lock.unlock();
		}
	}
	public int set(final String id, final int count) {
		m_Lock.lock();
		try {
			EntryExt e = getEntry(id, OPTION_AUTO_CREATED);
			int old = e.getTotal();
			e.set(count);
			// Only the direction matters: old 5 with set(2) moves down, and an equal total stays
			// put.
			if (old > count) {
				e.orderDown();
			} else if (old < count) {
				e.orderUp();
			}
		} finally {
			m_Lock.unlock();
		}
		return count;
	}
	public int get(final String id) {
		// Unlike the other callers, get holds no lock, so OPTION_SAFE makes getEntry lock for the
		// creation; an unknown id gets a zero entry.
		EntryExt e = getEntry(id, OPTION_AUTO_CREATED | OPTION_SAFE);//locks only when creating
		return e == null ? 0 : e.getTotal();
	}
	public int addAndGet(final String id, final int add) {
		m_Lock.lock();
		try {
			EntryExt e = getEntry(id, OPTION_AUTO_CREATED);
			int v = e.addAndGet(add);
			if (add < 0) {
				e.orderDown();
			} else {
				e.orderUp();
			}
			return v;
		} finally {
			m_Lock.unlock();
		}
	}
	public ResultPage<String> getTops(final int options) {
		return new ResultPageTops(options);
	}
	public boolean remove(final String id) {
		boolean ret = false;
		m_Lock.lock();
		try {
			EntryExt e = getEntry(id, OPTION_NONE);
			if (e == null) return ret;
			this.remove(e);
			removeEntry(e);
			ret = true;
		} finally {
			m_Lock.unlock();
		}
		return ret;		
	}
	public void removeAll() {
		if (size() == 0) return;
		m_Lock.lock();
		try {
			flush();
			// A fresh table of 16 (threshold 12) is published at once, so a lock-free get never
			// sees an empty one.
			m_Table = new EntryExt[16];
			m_Threshold = 16 * 75 / 100;
			m_Size = 0;
			m_Head.after = m_Tail;
			m_Head.before = m_Head;
			m_Tail.before = m_Head;
			m_Tail.after = m_Tail;
		} finally {
			m_Lock.unlock();
		}
	}
	protected void remove(final EntryExt e) {
		EntryExt tab[] = m_Table;
		int hash = e.hash;
		int index = indexFor(hash, tab.length);
		EntryExt prev = tab[index];
		EntryExt p, diff = e.next;
		// entries before e in the bucket are copied, since next is final
		for (p = prev; p != e; p = p.next) {
			// Each copy is pushed onto the rebuilt chain, so their order flips: A, B, e, C becomes
			// B', A', C.
			diff = new EntryExt(p.hash, p.id, diff, p.value, p.hold);
			diff.addAfter(p);//copy takes p's place in the ordered list
			p.remove();
		}
		tab[index] = diff;
		e.remove();
		--m_Size;
	}	
	protected EntryExt getEntry(final String id, final int options) {
		int hash = hash(id);
		EntryExt tab[] = m_Table;
		int index = indexFor(hash, tab.length);
		EntryExt prev = tab[index];
		EntryExt e = prev;
		while (e != null && (e.hash != hash || !(id.equals(e.id)))) {
			e = e.next;
		}
		if (e == null && OPTION_AUTO_CREATED == (options & OPTION_AUTO_CREATED)) {
			Lock lock = null;
			if (OPTION_SAFE == (options & OPTION_SAFE)) {
				(lock = m_Lock).lock();
			}
			try {
				// Looked up again under the lock: another thread may have added it meanwhile.
				tab = m_Table;
				index = indexFor(hash, tab.length);
				for (e = tab[index]; e != null; e = e.next) {
					if (e.hash == hash && id.equals(e.id)) return e;
				}
				if (m_Size >= m_Threshold) {
					rehash();
				}
				if (m_Size >= m_MaxCapacity) {
					for (int i = 0; i < 4; i++) {//最大一次踢出4个entry
						// Stops once m_Tail.before is m_Head, whose before is itself, so an empty
						// list evicts nothing.
						if (!(m_Tail.before != m_Tail.before.before)) break; //判断是否有可移除
						flushEntry(m_Tail.before);
						remove(m_Tail.before);
					}
				}
				// Growth and eviction may have replaced the table and the bucket's head.
				tab = m_Table;
				index = indexFor(hash, tab.length);
				prev = tab[index];
				// The new entry heads its bucket and joins the list just above m_Tail; it is
				// reordered only when loadEntry returns true, which this class never does.
				e = new EntryExt(hash, id, prev, 0);
				tab[index] = e;
				e.addBefore(m_Tail);
				++m_Size;
				if (loadEntry(e)) {
					e.orderUp();
				}
			} finally {
				if (lock != null) {
					lock.unlock();
				}
			}
		}
		return e;
	}
	protected void rehash() {
		EntryExt oldTable[] = m_Table;
		int oldCapacity = oldTable.length;
		// At the cap the threshold stays, so each later insert calls this and returns at once.
		if (oldCapacity >= MAXIMUM_CAPACITY) {
			return;
		}
		int newCapacity;
		if (oldCapacity < 1) {
			newCapacity = 16;
		} else {
			newCapacity = oldCapacity << 1;			
		}
		if (newCapacity > MAXIMUM_CAPACITY) {
			newCapacity = MAXIMUM_CAPACITY;
		}
		EntryExt newTable[] = new EntryExt[newCapacity];
		m_Threshold = newTable.length * 75 / 100;
		int sizeMask = newTable.length - 1;
		for (int i = 0; i < oldCapacity; i++) {
			EntryExt e = oldTable[i];
			if (e != null) {
				EntryExt next = e.next;
				// Doubling sends a node in old slot i to i or i + oldCapacity, so no two old
				// buckets share a new slot.
				int idx = e.hash & sizeMask;
				if (next == null) {
					newTable[idx] = e;
					continue;
				}
				EntryExt lastRun = e;
				int lastIdx = idx;
				EntryExt last = next;
				for (; last != null; last = last.next) {
					int k = last.hash & sizeMask;
					if (k != lastIdx) {
						lastIdx = k;
						lastRun = last;
					}
				}
				// The trailing run of nodes bound for one slot is reused; only the nodes before it
				// are copied, since next is final.
				newTable[lastIdx] = lastRun;
				for (EntryExt p = e; p != lastRun; p = p.next) {
					int k = p.hash & sizeMask;
					EntryExt n = newTable[k];
					newTable[k] = new EntryExt(p.hash,p.id,n,p.value,p.hold);
					newTable[k].addAfter(p);
					p.remove();
				}//end for
			}//end if
		}// for i
		// Published only once complete, so lock-free readers see either the whole old table or the
		// whole new one.
		m_Table = newTable;
	}
	protected boolean removeEntry(CounterEntry entry) {
		// Stores the negated total as the value and flushes it: value 7 with hold 3 becomes -10.
		entry.value = -entry.getTotal();
		flushEntry(entry);
		return true;
	}
	protected boolean loadEntry(CounterEntry entry) {
		return false;
	}
	protected void flushEntry(CounterEntry entry) {
		entry.flushed(entry.value);
	}
	protected void flushEntrys(List<CounterEntry> entrys) {
		for (CounterEntry e : entrys) {
			if (e.isChanged()) flushEntry(e);
		}
	}
	protected void syncEntrys(List<CounterEntry> entrys) {
	}
	final static int SYNC_MAX_SIZE = 1024;//超过1024将分批同步
	/**
	 * Sync -> flush is different,because size maybe so big
	 */
	public void sync() {
		List<CounterEntry> entrys = new ArrayList<CounterEntry>();
		// last is kept between passes, so each pass of up to 1024 entries continues upward from
		// where the previous one stopped.
		EntryExt last = m_Tail.before;
		while (true) {
			if (last == last.before) break;//没有可同步的项
			m_Lock.lock();
			try {
				int size = 0;
				while (size < SYNC_MAX_SIZE) {
					if (last == last.before) break;
					if (last.isChanged()) {
						entrys.add(last);
					}
					last = last.before;
					size++;
				}
			} finally {
				m_Lock.unlock();
			}
			// A pass that finds no changed entry ends the sync, even if entries nearer the head
			// were not visited.
			if (entrys.size() == 0) break;//默认所有都没有变化
			syncEntrys(entrys);
			m_Lock.lock();
			try {
				flushEntrys(entrys);
			} finally {
				m_Lock.unlock();
			}
			entrys.clear();
		}
	}
	public void flush() {
		m_Lock.lock();
		try {
			EntryExt first = m_Head.after;
			// Ends at m_Tail, the only list entry whose after is itself; clean entries are
			// skipped.
			while (first.after != first) {
				if (first.isDirty()) {
					this.flushEntry(first);
				}
				first = first.after;
			}
		} finally {
			m_Lock.unlock();
		}
	}
	protected static final int indexFor(int h, int length) {
		// Keeps the low bits, so length must be a power of two: hash 37 with length 16 gives 5.
		return h & (length - 1);
	}
	/**
	 * Returns a hash code for non-null Object <tt>x</tt>.
	 */
	protected static final int hash(Object x) {
		int h = x.hashCode();
		// Spread bits to regularize both segment and index locations,
		// using variant of single-word Wang/Jenkins hash.
		h += (h << 9)^0xffffffff;
		h ^= h >>> 14;
		h += h << 4;
		h ^= h >>> 10;
		return h;
	}

	protected static class EntryExt extends CounterEntry {
		final int hash;
		/**
		 * Because next is final, removal and growth copy nodes instead of relinking them.
		 */
		final EntryExt next;
		volatile EntryExt after, before;
		protected EntryExt(int h, final String id, EntryExt n, int v) {
			this(h, id, n, v, 0);
		}
		protected EntryExt(int h, final String id, EntryExt n, int v,int hold) {
			super(id);
			next = n;
			hash = h;
			value = v;
			this.hold = hold;
			after = this;
			before = this;
		}
		public EntryExt getAfter() {
			return after;
		}
		public EntryExt getBefore() {
			return before;
		}
		protected void orderUp() {
			EntryExt e = before;
			// Climbs past earlier entries with a smaller total and reinserts after the first equal
			// or larger one, or after m_Head.
			while (e != e.before) {
				if (e.getTotal() < getTotal()) {
					e = e.before;
				} else {
					break;
				}
			}
			if (this != e.before) {
				remove();
				addAfter(e);
			}
		}
		protected void orderDown() {//remove and add relative
			// Descends past entries whose total is not smaller and reinserts before the first
			// smaller one or m_Tail: 9, 5, 5, 2 with the first 5 cut to 4 gives 9, 5, 4, 2.
			EntryExt e = after;
			while (e != e.after) {
				if (e.getTotal() < getTotal()) {
					break;
				}
				e = e.after;
			}
			if (this != e.after) {
				remove();
				addBefore(e);
			}
		}
		private void remove() {
			before.after = after;
			after.before = before;
		}
		private void addBefore(EntryExt entry) {
			after = entry;
			before = entry.before;
			before.after = this;
			after.before = this;
		}		
		private void addAfter(EntryExt entry) {
			before = entry;
			after  = entry.after;
			before.after = this;
			after.before = this;
		}
		public String toString() {
			return new StringBuilder().append(Integer.toHexString(hashCode())).append('#').append(id).append('(').append(value).append(')').toString();
		}
	}	

	protected class ResultPageTops extends AbstractResultPage<String> {

		int pos;
		EntryExt nextEntry = m_Head.after;
		int size = m_Size;

		ResultPageTops(int option) {
			// With the OPTION_AUTO_CREATED bit set, the count covers only the leading entries with
			// a positive total, at most 100; otherwise it is m_Size when the page was made.
			if (OPTION_AUTO_CREATED == (option & OPTION_AUTO_CREATED)) {
				size = 0;
				EntryExt e = m_Head.after;
				while (e != e.after && e.getTotal() > 0 && size < 100) {
					size ++;
					e = e.after;
				}
			}
		}
		@Override
		public int getCount() {
			return size;
		}

		@Override
		protected String get(int idx) {
			// The list is walked without the lock; an earlier index restarts from m_Head, while
			// rising indexes continue from the cursor one step each.
			if (idx < pos) {
				pos = 0;
				nextEntry = m_Head.after;
			}
			while (pos < idx && nextEntry != nextEntry.after) {
				++pos;
				nextEntry = nextEntry.after;
			}
			return nextEntry != nextEntry.after ? nextEntry.id : null;
		}
	}
}
