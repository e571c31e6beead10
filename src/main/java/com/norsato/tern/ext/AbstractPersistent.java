/*
 * Base for objects saved through a Persister that a BusinessDi supplies for the object's class.
 * Lifecycle state lives in the m_PersistenceMark bit flags: NEW is set at construction, and
 * TRANSIENT marks objects not yet to be saved. Update requests reach the persister only when a
 * BusinessDi is present and TRANSIENT is clear. The persister callbacks assign an ID before
 * saving, clear all flags after saving, and drop TRANSIENT after reflecting. The static helpers
 * join IDs into a ';' string and load objects from ID arrays.
 */
package com.norsato.tern.ext;

import com.norsato.ListOnArrayId;
import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractPersistent<E extends BusinessDi> implements Persistent, PersistentListener {

    public static final int PERSISTENCE_CLEAR = 0;

    public static final int PERSISTENCE_NEW = (1 << 28);

    public static final int PERSISTENCE_REINDEX = (1 << 16);

    public static final int PERSISTENCE_TRANSIENT = (1 << 29);

    /**
     * May be null; markUpdate then skips the persister, but getPersister needs it non-null.
     */
    private final E m_PersistenceDi;

    protected UniteId m_Id;

    /**
     * Declared volatile so each read sees the latest write from any thread.
     */
    private volatile int m_PersistenceMark;

    protected AbstractPersistent(E di) {
        this(di, true);
    }

    protected AbstractPersistent(E di, boolean persistent) {
        m_PersistenceDi = di;
        // A transient object is still NEW; for example, persistent=false sets bits 29 and 28.
        m_PersistenceMark = (persistent ? PERSISTENCE_NEW : PERSISTENCE_TRANSIENT | PERSISTENCE_NEW);
    }

    protected AbstractPersistent(E di, String id) {
        this(di, id, true);
    }

    protected AbstractPersistent(E di, String id, boolean persistent) {
        m_PersistenceDi = di;

        // The ID's type is set to the runtime class, so each subclass gets its own type.
        m_Id = UniteId.valueOf(id).changeType(getClass());

        // With a BusinessDi, an ID with an empty ordinal is logged and replaced by a freshly
        // generated one; without a BusinessDi, the empty ID is kept.
        if (m_PersistenceDi != null && m_Id.getOrdinal().length() == 0) {
            Misc._Logger.warn("忽略构造传入的无效ID:" + id);
            m_Id = getPersister().getNewId();
        }

        m_PersistenceMark = (persistent ? PERSISTENCE_NEW : PERSISTENCE_TRANSIENT | PERSISTENCE_NEW);
    }

    @Override
    public UniteId getPersistenceId() {
        return m_Id;
    }

    @Override
    public void flush() {
        getPersister().flush(this);
    }

    protected void markPersistent() {
        // Only the first call on a transient object clears the flag and requests an update; later
        // calls do nothing.
        final boolean transi = ((PERSISTENCE_TRANSIENT == (m_PersistenceMark & PERSISTENCE_TRANSIENT)));
        if (transi) {
            m_PersistenceMark &= ~PERSISTENCE_TRANSIENT;
            markUpdate();
        }
    }

    protected boolean isPersistent() {
        return (PERSISTENCE_TRANSIENT != (m_PersistenceMark & PERSISTENCE_TRANSIENT));
    }

    protected void markUpdate() {
        if (m_PersistenceDi != null) {
            if (PERSISTENCE_TRANSIENT != (m_PersistenceMark & PERSISTENCE_TRANSIENT)) {
                getPersister().update(this);
            }
        }
    }

    protected void markPersistenceUpdate() {
        if (m_PersistenceDi != null) {
            if (PERSISTENCE_TRANSIENT != (m_PersistenceMark & PERSISTENCE_TRANSIENT)) {
                getPersister().update(this);
            }
        }
    }

    protected boolean isPersistenceUpdating() {
        return getPersister().isUpdating(this);
    }

    /**
     * Positive marks set bits, negative marks clear the bits of their absolute value, and zero
     * clears everything. For example, -PERSISTENCE_NEW clears bit 28 only.
     */
    protected void setPersistenceMark(int marks) {
        if (marks > 0) {
            m_PersistenceMark |= marks;
        } else if (marks < 0) {
            m_PersistenceMark &= ~(-marks);
        } else {
            // marks==0
            m_PersistenceMark = PERSISTENCE_CLEAR;
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Persistent> Persister<T> getPersister() {
        // The unchecked cast relies on the persister for this class storing T.
        return (Persister<T>) m_PersistenceDi.getPersister(getClass());
    }

    protected E getPersistenceDi() {
        return m_PersistenceDi;
    }

    /**
     * Throws if an ID is already set, so this path assigns an ID at most once.
     */
    protected void genPersistenceId() {
        if (!UniteId.isEmtpy(m_Id)) {
            throw new UnsupportedOperationException("不能重复初始化ID：" + m_Id);
        }

        m_Id = getPersister().getNewId();

    }

    protected void genPersistenceId(String prefix) {
        if (!UniteId.isEmtpy(m_Id)) {
            throw new UnsupportedOperationException("不能重复初始化ID：" + m_Id);
        }

        m_Id = getPersister().getNewId(prefix);

    }

    @Override
    public void onAfterPersistence(Persister<? extends Persistent> persister) {
        setPersistenceMark(PERSISTENCE_CLEAR);
    }

    @Override
    public void onAfterReflect(Persister<? extends Persistent> persister) {
        m_PersistenceMark &= (~PERSISTENCE_TRANSIENT);
    }

    /**
     * When no ID was given, ID generation is deferred to the first save.
     */
    @Override
    public void onBeforePersistence(Persister<? extends Persistent> persister) {
        if (UniteId.isEmtpy(m_Id)) {
            // 初始化Id
            genPersistenceId();
        }
    }

    /**
     * A list backed by ListOnArrayId is joined from its stored ID strings without touching the
     * elements. Any other list uses each element's persistence ID. In both cases the separator is
     * ';'.
     */
    public static String toIdArrayString(List<? extends Persistent> objects) {
        String s;
        if (objects.size() == 0) {
            s = "";
        } else if (objects instanceof ListOnArrayId) {
            String[] idArray = ((ListOnArrayId<? extends Persistent>) objects).getIdArray();
            if (idArray.length == 1) {
                s = idArray[0];
            } else {
                final StringBuilder sb = new StringBuilder(idArray.length * 16);
                sb.append(idArray[0]);
                for (int i = 1; i < idArray.length; i++) {
                    sb.append(';');
                    sb.append(idArray[i]);
                }
                return sb.toString();
            }

        } else if (objects.size() == 1) {
            s = objects.get(0).getPersistenceId().toString();
        } else {
            final StringBuilder sb = new StringBuilder(objects.size() * 16);
            sb.append(objects.get(0).getPersistenceId().toString());
            for (int i = 1; i < objects.size(); i++) {
                sb.append(';');
                sb.append(objects.get(i).getPersistenceId().toString());
            }
            return sb.toString();
        }
        return s;
    }

    public static <E extends Persistent> List<E> fromIdArray(String[] idArray, PersisterSet persisters) {
        List<E> ls;

        if (idArray == null || idArray.length == 0) {
            ls = Collections.emptyList();
        } else {
            ls = new ArrayList<E>(idArray.length);
            for (String id : idArray) {
                // IDs that resolve to null are logged and skipped, so the result can be shorter
                // than the array.
                E e = persisters.<E> get(id);
                if (e == null) {
                    Misc._Logger.warn("notfind: " + id);
                } else {
                    ls.add(e);
                }

            }
        }

        return ls;
    }

    public static <E extends Persistent> List<E> fromIdArray(String[] idArray, Persister<E> persister) {
        List<E> ls;

        if (idArray == null || idArray.length == 0) {
            ls = Collections.emptyList();
        } else {
            ls = new ArrayList<E>(idArray.length);
            for (String id : idArray) {
                ls.add(persister.get(id));
            }
        }

        return ls;
    }

}
