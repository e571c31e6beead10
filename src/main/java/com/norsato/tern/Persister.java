/*
 * Store contract for Persistent items: lookup by UniteId or key, keyword, date-range and prefix
 * searches that return a ResultPage, plus update, flush, remove and new id allocation.
 */
package com.norsato.tern;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Persister<E extends Persistent> {
    int MAX_TIME_UNIT = 4000;
    long MIN_TIME = 946721219851L;
    long MAX_TIME = 10413828843147L;
    Logger _Logger = LoggerFactory.getLogger(Persister.class);
    /**
     * These level flags are read once, when the interface is initialised, so later changes to the
     * logger level are not reflected in them.
     */
    boolean _DebugEnabled = _Logger.isDebugEnabled();
    boolean _TraceEnabled = _Logger.isTraceEnabled();
    boolean _InfoEnabled = _Logger.isInfoEnabled();
    boolean _WarnEnabled = _Logger.isWarnEnabled();

    E get(UniteId id);

    E get(String key);

    ResultPage<E> search(String keyword);

    ResultPage<E> search(Date start, Date end);

    ResultPage<E> startsWith(String prefix);

    boolean isUpdating(E item);

    void update(E item);

    void flush(E item);

    boolean remove(UniteId id);

    boolean remove(String key);

    void cleanup();

    UniteId getNewId();

    UniteId getNewId(String name);

    String getName();
}
