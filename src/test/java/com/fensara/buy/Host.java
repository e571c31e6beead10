package com.fensara.buy;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * The host's part that Robolectric leaves out: LocalActivityManager (the tab host) asks an SDK
 * sandbox check that Robolectric's package manager cannot answer, so that check is turned off.
 */
public final class Host {

	private Host() {
	}

	public static void prepare() throws Exception {
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Class<?> type = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Field field = flags.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		final Object real = field.get(null);
		field.set(null, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> "sandboxActivitySdkBasedContext".equals(method.getName()) ? Boolean.FALSE
						: method.invoke(real, args)));
	}
}
