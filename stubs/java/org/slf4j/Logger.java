/*
 * Stand-in for the logging library the app was built with (an slf4j-like API whose LoggerFactory
 * also has init(dir, name, version)). Only the members the app calls; lines go to android.util.Log.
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
		return Log.isLoggable(m_Tag, Log.VERBOSE);
	}

	public boolean isDebugEnabled() {
		return Log.isLoggable(m_Tag, Log.DEBUG);
	}

	public boolean isInfoEnabled() {
		return Log.isLoggable(m_Tag, Log.INFO);
	}

	public boolean isWarnEnabled() {
		return Log.isLoggable(m_Tag, Log.WARN);
	}

	public void trace(String msg) {
		Log.v(m_Tag, msg);
	}

	public void trace(String msg, Throwable t) {
		Log.v(m_Tag, msg, t);
	}

	public void debug(String msg) {
		Log.d(m_Tag, msg);
	}

	public void debug(String msg, Throwable t) {
		Log.d(m_Tag, msg, t);
	}

	public void info(String msg) {
		Log.i(m_Tag, msg);
	}

	public void info(String msg, Throwable t) {
		Log.i(m_Tag, msg, t);
	}

	public void warn(String msg) {
		Log.w(m_Tag, msg);
	}

	public void warn(String msg, Throwable t) {
		Log.w(m_Tag, msg, t);
	}

	public void error(String msg) {
		Log.e(m_Tag, msg);
	}

	public void error(String msg, Throwable t) {
		Log.e(m_Tag, msg, t);
	}
}
