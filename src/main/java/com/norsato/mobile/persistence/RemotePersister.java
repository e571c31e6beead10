/*
 * Loads objects from the local SQLite table first and calls the remote "get" operation only when
 * the local row is missing or overdue. The fetched object is merged with the local copy and
 * timestamped. A list of suspended ids, plus the "#all" marker, blocks remote fetches. A blocked
 * or failed fetch throws FailToGetException carrying the local copy, and get() catches it and
 * returns that copy, which may be null. cacheRemoteObjects suspends each id while it reads the
 * existing copy, so that read cannot go remote, then flushes the merged object and resumes
 * fetching.
 */
package com.norsato.mobile.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.norsato.mobile.remote.Invoker;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.Mapper;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.ShareCacheFlusher;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.List;

public class RemotePersister<E extends RemotePersistent<E>> extends SqlitePersister<E> {

  final Invoker m_Invoker;

  /**
   * Ids whose remote fetching is suspended; the entry "#all" suspends every id at once.
   */
  final ArrayList<String> m_Inactivity;

  public RemotePersister(Mapper<E> mapper, SQLiteDatabase db, String table, Invoker invoker, ShareCacheFlusher cache) {
    super(mapper, db, table, cache);
    m_Invoker = invoker;
    m_Inactivity = new ArrayList<String>();
  }

  /**
   * 设置活动跟踪器，实现对对象的暂停跟踪
   * 
   * @param id 对象编号
   */
  public synchronized void markInactivity(UniteId id) {
    String uuid = id.getId();
    // The duplicate check keeps at most one entry per id, so a single markActivity call lifts the
    // suspension.
    if (!m_Inactivity.contains(uuid))
      m_Inactivity.add(uuid);
  }

  /**
   * 重新启动活动跟踪器
   * 
   * @param id 对象编号
   */
  public synchronized void markActivity(UniteId id) {
    m_Inactivity.remove(id.getId());
  }

  /**
   * 设置活动跟踪器，实现对所有对象的暂停跟踪
   * 
   */
  public synchronized void markInactivityAll() {
    if (!m_Inactivity.contains("#all"))
      m_Inactivity.add("#all");
  }

  /**
   * 重新启动活动跟踪器，实现对所有对象的跟踪
   * 
   */
  public synchronized void markActivityAll() {
    m_Inactivity.remove("#all");
  }

  @SuppressWarnings("unchecked")
  @Override
  protected E innerLoad(String id) {
    E obj = super.innerLoad(id);
    // A usable local row is returned as is; only a missing or overdue row leads on to the
    // suspension check and the remote call.
    if (obj == null || obj.isOverdue()) {
      if (m_Inactivity.contains("#all") || m_Inactivity.contains(id)) {
        Misc._Logger.info("禁止获取远程对象：" + id);
        throw new FailToGetException(obj);
      }
      Response ret = m_Invoker.invoke("get", Parameter.valueOf("id", id), Parameter.UNNOTIFY);
      if (ret.isSuccess() && ret.getResult() != null) {
        E old = obj;
        obj = (E) ret.getResult();
        // old is the local copy, or null when no row existed, so copyWithOld must accept null.
        obj.copyWithOld(old);
        obj.markTimestamp();
        Misc._Logger.info("获取远程对象：" + id);
      } else {
        Misc._Logger.warn("没能获取远程对象：" + id);
        // The exception carries the stale local object, or null, for get() to return instead of
        // failing.
        throw new FailToGetException(obj);
      }
    }

    return obj;
  }

  public static <E extends RemotePersistent<E>> void cacheRemoteObjects(List<E> ls, PersisterSet persisters) {
    if (ls == null || ls.size() == 0)
      return;
    for (RemotePersistent<E> r : ls) {
      final UniteId id = r.getPersistenceId();
      RemotePersister<?> persister = (RemotePersister<?>) persisters.getPersister(id.getType());
      // While suspended, the get below cannot fetch remotely; a missing or overdue row yields the
      // local copy or null through FailToGetException.
      persister.markInactivity(id); // 防止重新获取
      @SuppressWarnings("unchecked")
      E old = (E) persister.get(id);
      r.copyWithOld(old);
      r.markTimestamp();
      r.flush();
      // Removes the id from the list even if it was suspended before this method ran.
      persister.markActivity(id); // 重新获取
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public E get(UniteId id) {
    try {
      // FailToGetException thrown by innerLoad reaches this point through the superclass get.
      return (E) super.get(id);
    } catch (FailToGetException fail) {
      return fail.getObject();
    }
  }

  /*
   * ////////////////辅助类//////////////////////
   */

  static class FailToGetException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private Object m_Obj;

    public FailToGetException(Object obj) {
      m_Obj = obj;
    }

    @SuppressWarnings("unchecked")
    public <E> E getObject() {
      return (E) m_Obj;
    }

  }

}
