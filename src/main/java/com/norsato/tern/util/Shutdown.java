/*
 * Keeps a static list of Destroyable objects and, from a shutdown hook installed when the class
 * loads, destroys them in registration order. A failure in one is logged and the rest still run;
 * register and the hook share the list's lock.
 */
package com.norsato.tern.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 进程退出时依次销毁登记的对象
 */
public final class Shutdown {

	static final List<Destroyable> _Destroyables = new ArrayList<Destroyable>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
			@Override
			public void run() {
				synchronized (_Destroyables) {
					for (Destroyable d : _Destroyables) {
						try {
							d.destroy();
						} catch (Exception e) {
							Misc._Logger.warn(e.toString(), e);
						}
					}
				}
			}
		});
	}

	private Shutdown() {
	}

	public static void register(Destroyable d) {
		synchronized (_Destroyables) {
			_Destroyables.add(d);
		}
	}
}
