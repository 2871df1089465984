/*
 * Static helpers for formatting playback time, checking whether a content URI or file path can be
 * opened, choosing a free album-art file name, closing cursors, and comparing strings with nulls
 * sorted last.
 */
package com.prinoro.mplayer.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

public class Utils {
	private static final String ALBUMART_DIR = "/mnt/sdcard/prinoro/albumart/";
	/**
	 * Expands to ALBUMART_DIR + "album_<albumId>_<number>", which begins with MusicStoreManager's
	 * PATTERN, so files named this way count as app-created art.
	 */
	private static final String ALBUMART_FILENAME = ALBUMART_DIR + "album_%1$d_%2$d";

	/**
	 * Example: 3725000 ms gives 3725 s, sec 5, min 2 and hours 1, so "1:02:05"; 65000 ms gives
	 * "01:05", since hours are shown only when non-zero.
	 */
	public static String formatTime(long timeInMSecond) {

		int seconds = (int)(timeInMSecond / 1000);
		final int sec = seconds % 60;

		int minutes = seconds / 60;
		final int min = minutes % 60;

		int hours = minutes / 60;

		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, min, sec);
		} else {
			return String.format("%02d:%02d", min, sec);
		}
	}

	public static boolean isUriValid(Context context, String uri) {
		boolean isValid = false;
		if (uri != null) {
			if (uri.startsWith("content://")) {
				try {
					InputStream is = context.getContentResolver().openInputStream(Uri.parse(uri));
					if(is != null){
						is.close();
						isValid = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				File f = new File(uri);
				isValid = f.exists();
			}
		}

		return isValid;
	}

	/**
	 * Creates the directory if needed, then tries names built from the current time plus idx,
	 * raising idx until the file does not exist; the file itself is not created.
	 */
	public static File getAvailableAlbumArtFileName(long album_id) {
		File path = new File(ALBUMART_DIR);
		if(!path.exists()) {
			path.mkdirs();
		}

		File file = null;

		int idx = 0;
		while (true) {
			file = new File(String.format(ALBUMART_FILENAME, album_id, System.currentTimeMillis() + idx));
			if (file.exists()) {
				idx++;
			}
			else {
				break;
			}
		}

		return file;
	}

	public static void close(Cursor cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Case-insensitive compare where null sorts after any string; two nulls give 1, so
	 * equals(null, null) returns false.
	 */
	public static int compareString(String string1, String string2) {
		int result = 0;

		if (string1 == null) {
			result = 1;
		} else if (string2 == null) {
			result = -1;
		} else {
			result = string1.compareToIgnoreCase(string2);
		}

		return result;
	}

	public static boolean equals(String s1, String s2) {
		return (compareString(s1, s2) == 0);
	}
}
