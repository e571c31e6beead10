/*
 * Runs registered callbacks each time the garbage collector reclaims a softly held sentinel
 * object. One static instance keeps weak references to registered Cleanable objects, so
 * registering never keeps them alive, and the same object by identity is refused twice. reinit
 * pairs a GCSignal sentinel, reachable only through a SoftReference, with an unstarted thread.
 * When the collector finalizes the sentinel, its finalize starts that thread. The thread prunes
 * cleared entries, calls each live cleanupAtGC outside the list lock, and then calls reinit to arm
 * the next round.
 */
package com.norsato.tern.util;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class CleanerForGC {
	public interface Cleanable {
		void cleanupAtGC();
	}

	/**
	 * Delegates to the shared instance; false for null or an object already registered.
	 */
	public static boolean register(Cleanable cleanable) {
		return _Cleaner.add(cleanable);
	}

	public static boolean unregister(Cleanable cleanable) {
		return _Cleaner.remove(cleanable);
	}

	public static void dumpInfo() {
		_Cleaner.dump();
	}

	CleanerForGC() {
		reinit();
	}

	/**
	 * Matches by referent identity, not equals. Entries whose referent was already collected stay
	 * in the list until cleanup prunes them.
	 */
	public boolean add(Cleanable c) {
		boolean result = false;
		if (c != null) {
			synchronized (m_Cleanables) {
				for (int i = m_Cleanables.size() - 1; i >= 0; --i) {
					WeakReference<Cleanable> cc = m_Cleanables.get(i);
					if (cc != null && cc.get() == c) {
						// 不能重复添加
						return result;
					}
				}
				m_Cleanables.add(new WeakReference<Cleanable>(c));
				if (Misc.TraceEnabled) {
					Misc._Logger.trace(
							"Cleanables add(" + m_Cleanables.size() + "):" + c.hashCode());
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Only the first match found scanning from the end is removed; returns false for null or an
	 * unregistered object.
	 */
	public boolean remove(Cleanable c) {
		boolean result = false;
		if (c != null) {
			synchronized (m_Cleanables) {
				for (int i = m_Cleanables.size() - 1; i >= 0; --i) {
					WeakReference<Cleanable> cc = m_Cleanables.get(i);
					if (cc != null && cc.get() == c) {
						m_Cleanables.remove(i);
						if (Misc.TraceEnabled) {
							Misc._Logger.trace(
									"Cleanables remove(" + m_Cleanables.size() + "):" + c.hashCode());
						}
						return true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Used memory is (total minus free) divided by 1024, so 8 MB in use logs 8192.
	 */
	public void dump() {
		if (Misc.InfoEnabled) {
			synchronized (m_Cleanables) {
				Misc._Logger.info("dump Cleanables("+m_Cleanables.size()+") memory(KB): "+
						(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024);
				for (int i = m_Cleanables.size() - 1; i >= 0; --i) {
					WeakReference<Cleanable> cc = m_Cleanables.get(i);
					Cleanable c = cc.get();
					if (c == null) {
						Misc._Logger.info("Cleanable is null element at " + i);
						continue;
					}
					Misc._Logger.info("Cleanable " + c.toString() +
							" is " + c.getClass());
				}
			}
		}
	}

	/**
	 * Each signal fires only once. A fresh sentinel and a fresh thread are built every round
	 * because a Thread can be started only once. The thread calls reinit() after cleanup to arm
	 * the next round. The thread is assigned before the sentinel, whose finalize starts it.
	 */
	void reinit() {
		m_Thread = new Thread("GcSignal.finalize") {
			public void run() {
				if (Misc.WarnEnabled) {
					Misc._Logger.warn(
							"GcSignal.finalize ("+m_Cleanables.size() + ") memory(KB): "+
							(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024+
							"/"+Runtime.getRuntime().totalMemory()/1024);
				}
				cleanup();
				reinit();
			}
		};
		m_gcSignal = new SoftReference<Object>(new GCSignal());
		if(Misc.TraceEnabled){
			Misc._Logger.trace(
					"GcSignal.reinit ("+m_Cleanables.size() + ") memory(KB): "+
					(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024+
					"/"+Runtime.getRuntime().totalMemory()/1024);
		}
	}

	/**
	 * Callbacks run on a snapshot outside the lock, so other threads can register or unregister
	 * meanwhile. The snapshot is filled newest first and read back to front, so callbacks run
	 * oldest registration first.
	 */
	void cleanup() {
		ArrayList<Cleanable> cleanables;
		int i;
		synchronized (m_Cleanables) {
			cleanables = new ArrayList<Cleanable>(m_Cleanables.size());
			// Walking backward lets remove(i) drop cleared entries without shifting indexes not
			// yet visited.
			for (i = m_Cleanables.size() - 1; i >= 0; --i) {
				WeakReference<Cleanable> cc = m_Cleanables.get(i);
				Cleanable c = cc.get();
				if (c == null) {
					Misc._Logger.warn("Cleanables remove null element at " + i);
					m_Cleanables.remove(i); // 为空的需要删除
				} else {
					cleanables.add(c);
				}
			}
		}
		for (i = cleanables.size() - 1; i >= 0; --i) {
			Cleanable c = cleanables.get(i);
			try {
				c.cleanupAtGC();
			} catch (Throwable e) {
				Misc._Logger.warn(c.toString() + " cleanupAtGC failed.", e);
			}
		}
	}

	// Finalized when the GC clears the soft reference; starts the cleanup thread
	protected class GCSignal {
		@Override
		protected void finalize() throws Throwable {
			m_Thread.start();
		}
	}

	/**
	 * The only reference to the current sentinel; once the collector clears it, the sentinel can
	 * be finalized.
	 */
	transient SoftReference<Object> m_gcSignal;
	/**
	 * Volatile because finalize reads it on the finalizer thread, not the thread that assigned it.
	 */
	private volatile Thread m_Thread;
	private final ArrayList<WeakReference<Cleanable>> m_Cleanables = new ArrayList<WeakReference<Cleanable>>();
	/**
	 * Building this instance during class initialization arms the first round.
	 */
	private final static CleanerForGC _Cleaner = new CleanerForGC();
}
