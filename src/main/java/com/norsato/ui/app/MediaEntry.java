/*
 * Pairs a display title with a data string; _nil is a shared entry whose data is null.
 */
package com.norsato.ui.app;

public class MediaEntry {

	public MediaEntry(String title, String data) {
		this.title = title;
		this.data = data;
	}
	public static MediaEntry _nil = new MediaEntry("静音",null);

	public final String title;
	public final String data;
}
