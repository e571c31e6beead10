/*
 * Supplies the Persister for a given persistent class.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;

public interface BusinessDi {

    <E extends Persistent> Persister<E> getPersister(Class<E> clazz);

}
