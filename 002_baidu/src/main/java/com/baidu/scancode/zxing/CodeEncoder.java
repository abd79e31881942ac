/*
 * Turns pay-code text into bitmaps with zxing's MultiFormatWriter. createQrCode and createBarcode
 * check the input and choose hints or layout, then share encode, which converts the BitMatrix into
 * black and white ARGB_8888 pixels. Empty content or a non-positive width or height returns null
 * without encoding, and encoder errors also end in null rather than an exception. rotate works on
 * a finished bitmap.
 */
package com.baidu.scancode.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the pay code as a QR code or a CODE_128 bar code (zxing core).
 */
public final class CodeEncoder {

	/**
	 * The encoder keeps no state of its own; getInstance only shares one object.
	 */
	private static CodeEncoder instance;

	private CodeEncoder() {
	}

	public static synchronized CodeEncoder getInstance() {
		if (instance == null) {
			instance = new CodeEncoder();
		}
		return instance;
	}

	/**
	 * QR code of width x height with the given quiet zone; null for empty content.
	 */
	public Bitmap createQrCode(String content, int width, int height, String margin) {
		if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 lets content outside zxing's default character set be encoded.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		if (!TextUtils.isEmpty(margin)) {
			// The margin is passed as text, and with an empty margin zxing keeps its default quiet
			// zone.
			hints.put(EncodeHintType.MARGIN, margin);
		}
		return encode(content, BarcodeFormat.QR_CODE, width, height, hints);
	}

	/**
	 * CODE_128 bar code of width x height; with displayCode the digits are written under the bars.
	 */
	public Bitmap createBarcode(Context ctx, String content, int width, int height, boolean displayCode) {
		if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
			return null;
		}
		if (!displayCode) {
			return encode(content, BarcodeFormat.CODE_128, width, height, null);
		}
		// The 14sp size is converted with scaledDensity, so the digits follow the user's font
		// scale. For example, at scaledDensity 2 the text is 28px and textHeight is 42px.
		float textSize = 14 * ctx.getResources().getDisplayMetrics().scaledDensity;
		int textHeight = (int) (textSize * 1.5f);
		// When the bitmap is no taller than twice the text band, the digits are left out and only
		// bars are drawn; for example, height 80 with textHeight 42 gives bars only.
		if (height <= textHeight * 2) {
			return encode(content, BarcodeFormat.CODE_128, width, height, null);
		}
		// The bars fill the top height minus textHeight pixels, and the digits go in the band
		// below.
		Bitmap bars = encode(content, BarcodeFormat.CODE_128, width, height - textHeight, null);
		if (bars == null) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The white fill keeps the text band from being transparent.
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bars, 0, 0, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// The text is centred horizontally, with its baseline a third of the band above the
		// bottom.
		canvas.drawText(content, width / 2f, height - textHeight / 3f, paint);
		return result;
	}

	/**
	 * A new bitmap turned by degrees; null for null.
	 */
	public Bitmap rotate(Bitmap src, int degrees) {
		if (src == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtering is on so the turned pixels are smoothed.
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	private Bitmap encode(String content, BarcodeFormat format, int width, int height,
			Map<EncodeHintType, Object> hints) {
		BitMatrix matrix;
		try {
			// zxing can enlarge the matrix to the symbol's minimum size, so the pixel dimensions
			// are read from the matrix below instead of assuming width and height.
			matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
		} catch (WriterException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// zxing also rejects some input with IllegalArgumentException, such as characters that
			// CODE_128 cannot hold, and this too yields null.
			return null;
		}
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				// Pixels are filled row by row at index y*w + x, with set bits black and the rest
				// white.
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
