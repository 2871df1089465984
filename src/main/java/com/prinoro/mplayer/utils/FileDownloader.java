/*
 * Streams a URL into a local file in 8 KB chunks and returns the byte count, or 0 after any
 * failure. In that case, or when nothing was read, the file is deleted. The streams and target
 * file are kept in fields so that stop can close them and delete a partial file while a download
 * is in progress.
 */
package com.prinoro.mplayer.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {
	private static final int TIMEOUT_MS = 10000;
	private File mAtFile = null;
	private BufferedInputStream mIStream = null;
	private BufferedOutputStream mOStream = null;

	public long downloadFile(final String surl, final String filename) {
		long totalSize = 0;
		byte[] data = new byte[8192];

		try {
			mAtFile = new File(filename);
			// An existing file that cannot be removed ends the call with 0 before any network
			// access.
			if (mAtFile.exists() && !mAtFile.delete()) {
				return 0;
			}

			URL url = new URL(surl);
			URLConnection conn = url.openConnection();
			// Connecting and each blocking read give up after 10 seconds with an exception, which
			// leads to the failure path.
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			mIStream = new BufferedInputStream(conn.getInputStream(), 8192);
			mOStream = new BufferedOutputStream(new FileOutputStream(mAtFile));

			int read = 0;
			// The null checks end the loop once stop has cleared the stream fields.
			while (mIStream != null && (read = mIStream.read(data, 0, 8192)) != -1) {
				if (mOStream == null) {
					return 0;
				}
				if (read > 0) {
					mOStream.write(data, 0, read);
					totalSize += read;
				}
			}
			mOStream.flush();
			return totalSize;
		} catch (Exception e) {
			e.printStackTrace();
			totalSize = 0;
		} finally {
			try {
				if (mIStream != null) {
					mIStream.close();
					mIStream = null;
				}
				if (mOStream != null) {
					mOStream.close();
					mOStream = null;
				}
				// An empty or failed download leaves no file behind.
				if (totalSize == 0) {
					mAtFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	public void stop() {
		try {
			if (mIStream != null) {
				mIStream.close();
				mIStream = null;
			}
			if (mOStream != null) {
				mOStream.close();
				mOStream = null;
			}
			if (mAtFile != null) {
				mAtFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
