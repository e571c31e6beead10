package com.fensara.buy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensara.buy.ui.MainActivity;
import com.fensara.buy.ui.WelcomeActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;

import stub.server.TicketServer;

/**
 * The host's part that Robolectric leaves out, as Android would do it: start the app from its
 * launcher and go on to the screen it opens. LocalActivityManager (the tab host) asks an SDK
 * sandbox check that Robolectric's package manager cannot answer, so that check is turned off;
 * and Robolectric's getParent() does not see the tab host, so each tab's activity is told it.
 */
public final class Host {

	private Host() {
	}

	public static TicketServer startServer() throws Exception {
		return new TicketServer(new File("stubs/server")).start(TicketServer.DEFAULT_PORT);
	}

	/** A phone has an ANDROID_ID (the app's device id when it has no IMEI or serial); Robolectric's is empty. */
	public static void device() {
		android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "3f2a6c1e9b7d0485");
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

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** Starts WelcomeActivity and lets it open MainActivity, as the launcher does. */
	public static MainActivity launch() throws Exception {
		prepare();
		final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		s_Main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		adopt(s_Main.get());
		return s_Main.get();
	}

	static org.robolectric.android.controller.ActivityController<MainActivity> s_Main;

	/** The user comes back to the main screen from one it opened. */
	public static void comeBack() {
		s_Main.pause().resume();
	}

	static void adopt(MainActivity main) {
		for (String name : new String[] { "OrderActivity", "GotonActivity", "CoachSearchActivity", "StationActivity",
				"MoreActivity" }) {
			Activity child = main.getLocalActivityManager().getActivity(name);
			if (child != null) {
				shadowOf(child).setParent(main);
			}
		}
	}

	/** Taps the tab that shows the given activity and returns that activity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(MainActivity main, Class<T> type) {
		ViewGroup tabs = (ViewGroup) main.findViewById(com.fensara.buy.R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (type.getSimpleName().equals(tabs.getChildAt(i).getTag())) {
				tabs.getChildAt(i).performClick();
			}
		}
		adopt(main);
		return (T) main.getLocalActivityManager().getActivity(type.getSimpleName());
	}

	/** Waits until the given activity asks for an activity of that type, and starts it as Android would. */
	public static <T extends Activity> T follow(final Activity from, final Class<T> type) throws InterruptedException {
		final Intent[] found = new Intent[1];
		idleUntil(() -> {
			Intent intent;
			while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	/**
	 * Draws the view tree of a window on a 480×800 phone screen, as Android does, into
	 * target/screens/NAME.png (test classes run with native graphics). A view that throws when drawn
	 * fails the test.
	 */
	static void draw(View root, String name, int heightMode) throws java.io.IOException {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, heightMode));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getMeasuredWidth(),
				root.getMeasuredHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static void draw(Activity activity, String name) throws java.io.IOException {
		draw(activity.getWindow().getDecorView(), name, View.MeasureSpec.EXACTLY);
	}

	public static void draw(android.app.Dialog dialog, String name) throws java.io.IOException {
		draw(dialog.getWindow().getDecorView(), name, View.MeasureSpec.AT_MOST);
	}

	/** The texts of the visible views, one a line. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		print(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	static void print(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
