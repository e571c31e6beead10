/*
 * Renders text as a QR code bitmap with ZXing, encoding the content as UTF-8.
 */
package com.norsato.ui.app;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norsato.tern.util.Misc;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码
 */
public class Erweima {

	/**
	 * 生成width×height的二维码图片；内容为空或编码失败返回null
	 */
	public static Bitmap createQRImage(String content, int width, int height) {
		if (content == null || content.length() == 0) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			// Row-major pixels, index y * width + x, matching the stride of width passed to
			// setPixels.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Dark modules become opaque black and the rest opaque white, so the bitmap
					// has no transparent pixels.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			// An encoding failure is logged and turned into null, the same result as empty
			// content.
			Misc._Logger.warn(e.toString(), e);
			return null;
		}
	}
}
