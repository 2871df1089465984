/*
 * Loads images from file paths, content URIs or drawable resources, shrinks them to a target box
 * and can add a fading mirror reflection below. For paths, loadBitmap calls loadUri, which reads
 * only the bounds to pick a power-of-two sample size and then decodes. It then passes the result
 * to scaleBitmap, which either stretches to the box or scales and center-crops to fill it. The
 * resource form decodes at full size, then scales with the ratio kept. A null bitmap is passed
 * along as null, and a ratio of zero skips the reflection.
 */
package com.prinoro.mplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapUtils {

	public static Bitmap decode(final Context context, final String filename,
			int maxWidth, int maxHeight, final int gap, final float ratio,
			final boolean keepRatio) {
		Bitmap bitmap = null;

		if (filename == null)
			return bitmap;

		// Both steps pass a null bitmap through, so a failed decode gives null here.
		bitmap = loadBitmap(context, filename, maxWidth, maxHeight, keepRatio);
		bitmap = getBitmapWithReflection(bitmap, gap, ratio);
		return bitmap;
	}

	public static Bitmap decode(final Context context, final int drawable,
			final int maxWidth, final int maxHeight, final int gap,
			final float ratio) {

		Bitmap bitmap = loadResource(context, drawable);
		// A zero or negative bound keeps the decoded size.
		if (maxWidth > 0 && maxHeight > 0) {
			Bitmap raw = bitmap;
			bitmap = scaleBitmap(raw, maxWidth, maxHeight, true);
			// At scale one the platform may hand back raw itself.
			if (bitmap != raw)
				raw.recycle();
		}

		bitmap = getBitmapWithReflection(bitmap, gap, ratio);
		return bitmap;
	}

	public static Bitmap loadResource(Context context, int drawable) {
		return BitmapFactory.decodeResource(context.getResources(), drawable);
	}

	public static Bitmap loadBitmap(final Context context,
			final String filename, final int maxWidth, final int maxHeight,
			final boolean keepRatio) {
		Bitmap bitmap = null;
		if (filename == null)
			return bitmap;

		Bitmap raw = loadUri(context, filename, maxWidth, maxHeight);
		bitmap = scaleBitmap(raw, maxWidth, maxHeight, keepRatio);
		return bitmap;
	}

	public static Bitmap getBitmapWithReflection(Bitmap bitmap, int gap,
			float ratio) {
		// Example: height 100, ratio 0.5, gap 4 gives reflectionHeight 50 and newHeight 154. The
		// bottom 50 rows are flipped and drawn at y 104, and the gap rows stay transparent.
		if (ratio != 0.f && bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int reflectionHeight = (int) (height * ratio);
			int newHeight = height + reflectionHeight + gap;
			int reflectionBaseY = height - reflectionHeight;

			Matrix mat = new Matrix();
			mat.preScale(1, -1);
			Bitmap reflection = Bitmap.createBitmap(bitmap, 0, reflectionBaseY,
					width, reflectionHeight, mat, false);
			Bitmap bitmapWithReflection = Bitmap.createBitmap(width, newHeight,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmapWithReflection);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.drawBitmap(reflection, 0, reflectionBaseY + reflectionHeight
					+ gap, null);

			Paint shaderPaint = new Paint();
			LinearGradient gradient = new LinearGradient(0, height, 0,
					newHeight, 0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
			shaderPaint.setShader(gradient);
			// With DST_IN the pixels already drawn keep only the gradient's alpha, fading the
			// lower part from half opacity at the bottom of the image to clear at the bottom edge.
			shaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, height, width, newHeight, shaderPaint);

			// The input bitmap is not recycled here, so it stays owned by the caller.
			bitmap = bitmapWithReflection;
		}

		return bitmap;
	}

	/**
	 * Decode only the image bounds of a file or content uri, or null on failure.
	 */
	public static BitmapFactory.Options decodeBounds(final Context context,
			final String uri) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			InputStream in;
			if (uri.startsWith("content://")) {
				in = context.getContentResolver().openInputStream(
						Uri.parse(uri));
			} else {
				in = new FileInputStream(new File(uri));
			}

			BitmapFactory.decodeStream(in, null, opt);
			in.close();

			return opt;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap loadUri(final Context main, final String uri,
			final int maxImageWidth, final int maxImageHeight) {
		try {
			BitmapFactory.Options boundsOptions = decodeBounds(main, uri);
			if (boundsOptions == null) {
				return null;
			}

			// The bounds pass used up its stream, so the image is opened a second time below for
			// the real decode.
			int scale = scaleSize(boundsOptions.outWidth,
					boundsOptions.outHeight, maxImageWidth, maxImageHeight);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = scale;

			Bitmap bitmap = null;
			InputStream in;
			if (uri.startsWith("content://")) {
				in = main.getContentResolver().openInputStream(Uri.parse(uri));
			} else {
				in = new FileInputStream(new File(uri));
			}
			bitmap = BitmapFactory.decodeStream(in, null, opt);
			in.close();

			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static int scaleSize(int bWidth, int bHeight, int maxWidth,
			int maxHeight) {
		int nScale = 1;
		if (maxWidth <= 0 || maxHeight <= 0) {
			return nScale;
		}

		// Downsampling happens only when both sides exceed the box. Example: 1000x800 into 100x100
		// gives ratios 10 and 8. The loop stops at nScale 3, when 10>>3 is no longer above 1, so
		// the sample size is 8 and the decode is 125x100, still no smaller than the box.
		if (bWidth > maxWidth && bHeight > maxHeight) {
			int nScaleX = bWidth / maxWidth;
			int nScaleY = bHeight / maxHeight;

			while ((nScaleX >> nScale) > 1 && (nScaleY >> nScale) > 1) {
				++nScale;
			}
			nScale = 1 << nScale;
		}
		return nScale;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth,
			int maxHeight, boolean keepRatio) {
		if (bitmap == null)
			return null;

		Bitmap scaledBitmap;
		if (keepRatio) {
			scaledBitmap = scaleImageKeepRatio(bitmap, maxWidth, maxHeight);
		} else {
			scaledBitmap = scaleImage(bitmap, maxWidth, maxHeight);
		}

		return scaledBitmap;
	}

	private static Bitmap scaleImage(Bitmap bitmap, int maxWidth, int maxHeight) {
		int bW = bitmap.getWidth();
		int bH = bitmap.getHeight();
		float scaleX = (float) maxWidth / bW;
		float scaleY = (float) maxHeight / bH;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);
		return Bitmap.createBitmap(bitmap, 0, 0, bW, bH, matrix, true);
	}

	private static Bitmap scaleImageKeepRatio(Bitmap bitmap, int maxWidth,
			int maxHeight) {
		int bW = bitmap.getWidth();
		int bH = bitmap.getHeight();
		float scaleX = (float) maxWidth / bW;
		float scaleY = (float) maxHeight / bH;
		int x = 0, y = 0;
		int w = bW, h = bH;
		// The larger factor is used, so the scaled image covers the whole box and the overflowing
		// side is cropped evenly from both ends.
		float scale = Math.max(scaleX, scaleY);
		Bitmap resizedBitmap = null;

		// Example: 200x100 into 50x50 gives scaleX 0.25 and scaleY 0.5, so scale is 0.5. The else
		// branch takes w 100 and x 50, and the 100x100 center crop scales to 50x50.
		if (scaleX > scaleY) {
			h = (int) (maxHeight / scale);
			y = (bH - h) / 2;
		} else {
			w = (int) (maxWidth / scale);
			x = (bW - w) / 2;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		try {
			resizedBitmap = Bitmap.createBitmap(bitmap, x, y, w, h, matrix,
					true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resizedBitmap;
	}
}
