/*
 * Dependency interface for the system-package persistents; it adds image loading by id to
 * BusinessDi.
 */
package com.fensara.buy.system;

import android.graphics.Bitmap;

import com.norsato.tern.ext.BusinessDi;

public interface SystemDi extends BusinessDi {
	public Bitmap loadImage(String imageId);
}
