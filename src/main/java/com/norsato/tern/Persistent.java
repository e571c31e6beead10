/*
 * Contract for an object that can flush itself and report its UniteId.
 */
package com.norsato.tern;

public interface Persistent {
    void flush();

    UniteId getPersistenceId();
}
