/*
 * Callbacks, each given the Persister involved, for before persistence, after persistence and
 * after reflection.
 */
package com.norsato.tern;

public interface PersistentListener {

    void onAfterPersistence(Persister<? extends Persistent> ps);

    void onAfterReflect(Persister<? extends Persistent> ps);

    void onBeforePersistence(Persister<? extends Persistent> ps);
}
