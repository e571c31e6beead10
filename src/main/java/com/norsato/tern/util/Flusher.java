/*
 * Declares a flusher that marks Flushing objects and flushes, plus their hold, commit and flush
 * callbacks.
 */
package com.norsato.tern.util;

public interface Flusher {
    interface Flushing {
        void flushHold();
        void flushCommit();
        void flush();
    }

    void mark(Flushing flushing);
    void flush();
}
