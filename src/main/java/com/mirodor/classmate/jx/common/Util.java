package com.mirodor.classmate.jx.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

	/**
	 * Returns a copy scaled down, aspect kept, until bmpToByteArray gives at most maxKb KB
	 * (WeChat takes thumbs of up to 32 KB).
	 */
	public static Bitmap getScaleBitMapBySize(Bitmap bitmap, int maxKb) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
		while (bmpToByteArray(result, false).length > maxKb * 1024 && width > 1 && height > 1) {
			result.recycle();
			width = Math.max(1, width * 4 / 5);
			height = Math.max(1, height * 4 / 5);
			result = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return result;
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
