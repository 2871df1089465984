/*
 * Scans the given file paths one at a time. The constructor connects, the first path is scanned on
 * connection, and each completion removes the head and scans the next, until an empty list
 * disconnects. A null or empty list never connects.
 */
package com.prinoro.mplayer.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.List;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection mConnection;
	private List<String> mFileNames;
	private final Context mContext;

	public MediaScanner(final Context context, final List<String> filenames) {
		mContext = context;
		mFileNames = filenames;
		if (filenames != null && filenames.size() > 0) {
			mConnection = new MediaScannerConnection(mContext, this);
			mConnection.connect();
		}
	}

	@Override
	public void onMediaScannerConnected() {
		mConnection.scanFile(mFileNames.get(0), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// This changes the caller's list, so it must be modifiable and ends up empty.
		mFileNames.remove(0);

		if (mFileNames.size() > 0) {
			mConnection.scanFile(mFileNames.get(0), null);
		} else {
			mConnection.disconnect();
		}
	}
}
