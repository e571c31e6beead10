/*
 * Declares one destroy callback for objects that release resources on request.
 */
package com.norsato.tern.util;

public interface Destroyable {
	void destroy();
}
