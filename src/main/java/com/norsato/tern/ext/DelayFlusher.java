/*
 * Collects Flushing targets that were marked and flushes them together, either when flush() is
 * called or from a daemon thread started by setDelay that wakes every given number of seconds.
 * mark and flush share one lock.
 */
package com.norsato.tern.ext;

import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;

import java.util.concurrent.locks.ReentrantLock;

//将缓存的对象延迟处理,最终flush所有的缓存对象
public class DelayFlusher implements Flusher {

	private volatile Element m_First;
	private final ReentrantLock m_Lock = new ReentrantLock();
	private volatile Thread m_Thread;
	/**
	 * The old thread is detached and woken. Its loop then sees that m_Thread is no longer itself
	 * and stops.
	 */
	public synchronized void setDelay(final int seconds) {
		if (m_Thread != null) {
			Thread old = m_Thread;
			m_Thread = null;
			synchronized (old) {
				old.notify();
			}
		}
		m_Thread = new Thread("DelayFlusher runnable"){
			public void run() {
				// With 0 seconds, wait(0) waits until notified.
				long ms = seconds * 1000L;
				while(true) {
					// A thread that setDelay has replaced stops.
					if (m_Thread != this) break;
					synchronized (this) {
						// Checked again inside the monitor, because setDelay may have replaced it
						// meanwhile.
						if (m_Thread != this) break;
						try {
							wait(ms);
						} catch(InterruptedException e) {
							Misc._Logger.warn(Misc.printStackTrace(e,null).toString());
						}
					}
					// A replaced thread, once woken, still runs this flush one more time before
					// the loop check stops it; an interrupted wait also falls through to a flush.
					flush();
				}
			}
		};
		m_Thread.setDaemon(true);
		m_Thread.start();
	}			
	@Override
	public void mark(Flushing flushing) {
		m_Lock.lock();
		try {
			if (m_First == null) {
				m_First = new Element(null, flushing);
			} else {
				//avoid repeated mark
				for (Element n = m_First; n != null; n = n.next) {
					if (n.flushing == flushing) return;
				}
				// New marks go to the front, so marking A then B flushes B first, then A.
				m_First = new Element(m_First, flushing);
			}
		} finally {
			m_Lock.unlock();
		}
	}
	@Override
	public void flush() {
		if (m_First == null) return;
		m_Lock.lock();
		Element n = null;
		try {
			if (m_First == null) return;
			if (Misc.TraceEnabled) Misc._Logger.trace("flushing...");
			for(n = m_First; n!=null; n = n.next) {
				n.flushing.flush();
			}
			m_First = null;
		} catch (RuntimeException re) {
			// n is the element whose flush threw; those from m_First up to n finished. The set is
			// cleared either way, so unfinished targets wait for a new mark.
			Element e = m_First;
			m_First = null;

			StringBuilder sb = new StringBuilder("惨了，只有部分flushing成功 ！\n");
			sb.append("已完成releaseFlush的项--->\n");
			for(;e!=n;e=e.next)sb.append(e.flushing).append('\n');
			if (n != null) {
				sb.append("出错的releaseFlush的项--->\n").append(n.flushing).append('\n');
				sb.append("未完成releaseFlush的项--->\n");
				for(;n!=null;n=n.next)sb.append(n.flushing).append('\n');
			}
			Misc._Logger.warn(Misc.printStackTrace(re,sb).toString());
		} finally {
			m_Lock.unlock();
		}
	}
	final static class Element {
		final Element next;
		final Flushing flushing;
		Element(Element next, Flushing flushing) {
			this.next = next;
			this.flushing = flushing;
		}
	}

}
