/*
 * Stand-in for the logging library's factory (see Logger.java): getLogger, and init, which the
 * app calls once with the log folder, its name and version; here that is logged as a header line.
 */
package org.slf4j;

public class LoggerFactory {

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName());
	}

	public static void init(String dir, String name, String version) {
		getLogger(name).info(name + " " + version + " logging (" + dir + ")");
	}
}
