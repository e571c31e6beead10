/*
 * Stand-in for the logging library the app was built with (an slf4j-like API whose LoggerFactory
 * also has init(dir, name, version)). Only the members the app calls. Trace and debug are off;
 * lines go to android.util.Log, or to standard error outside Android (the ticket server stand-in
 * runs the project's serializer on a plain JVM).
 */
package org.slf4j;

import android.util.Log;

public class Logger {

	final String m_Tag;

	Logger(String name) {
		// android.util.Log tags are kept short
		int idx = name.lastIndexOf('.');
		m_Tag = idx < 0 ? name : name.substring(idx + 1);
	}

	public boolean isTraceEnabled() {
		return false;
	}

	public boolean isDebugEnabled() {
		return false;
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isWarnEnabled() {
		return true;
	}

	void println(int priority, String msg, Throwable t) {
		try {
			Log.println(priority, m_Tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
		} catch (LinkageError outsideAndroid) {
			System.err.println(m_Tag + ": " + msg);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	public void trace(String msg) {
	}

	public void trace(String msg, Throwable t) {
	}

	public void debug(String msg) {
	}

	public void debug(String msg, Throwable t) {
	}

	public void info(String msg) {
		println(Log.INFO, msg, null);
	}

	public void info(String msg, Throwable t) {
		println(Log.INFO, msg, t);
	}

	public void warn(String msg) {
		println(Log.WARN, msg, null);
	}

	public void warn(String msg, Throwable t) {
		println(Log.WARN, msg, t);
	}

	public void error(String msg) {
		println(Log.ERROR, msg, null);
	}

	public void error(String msg, Throwable t) {
		println(Log.ERROR, msg, t);
	}
}
