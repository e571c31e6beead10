/*
 * Read-only list over an array of ids that fetches each element from a Persister on every get; the
 * array is held by reference, not copied.
 */
package com.norsato;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public class ListOnArrayId<E extends Persistent> extends AbstractList<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null or empty id arrays yield an immutable empty list instead of a wrapper.
     */
    public static <E extends Persistent> List<E> wrap(String[] idArray, Persister<E> persister) {
        return idArray == null || idArray.length == 0 ? Collections.<E> emptyList() : new ListOnArrayId<E>(idArray, persister);
    }

    public ListOnArrayId(String[] idArray, Persister<E> persister) {
        m_IdArray = idArray;
        m_Persister = persister;
    }

    final String[] m_IdArray;

    public String[] getIdArray() {
        return m_IdArray;
    }

    final Persister<E> m_Persister;

    @Override
    public E get(int location) {
        // No caching: each call looks the id up again.
        return m_Persister.get(m_IdArray[location]);
    }

    @Override
    public int size() {
        return m_IdArray.length;
    }

}
