/*
 * Downloads candidate album-art images into a cache directory on a background HandlerThread and
 * reports each decodable file to a Listener on the thread that built the picker. start resets the
 * paging state and posts one message, and PickerHandler then runs download. download fetches a
 * page of SEARCH_SIZE search results and downloads candidates until mSearchSize files succeed or
 * the page runs out. loadNextPage fetches the next page for the same album. stop sets volatile
 * flags that the worker checks between steps and clears both queues, and destroy also ends the
 * thread.
 */
package com.prinoro.mplayer.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;

public class AlbumArtPicker {
	static final String CACHE_DIR = "/mnt/sdcard/prinoro/cache/";
	/**
	 * For example, album 42 and index 3 give /mnt/sdcard/prinoro/cache/album_42_3.jpg.
	 */
	static final String CACHE_FILENAME = CACHE_DIR + "album_%1$d_%2$d.jpg";
	static final int MSG_DOWNLOAD_ALBUM_ART = 1;
	static final int MSG_CALLBACK = 10;
	/**
	 * Each search asks for 8 results and moves mStartOffset on by 8, so the first page starts at
	 * offset 0 and the second at 8.
	 */
	static final int SEARCH_SIZE = 8;
	
	private final Context mContext;
	private final Handler mPickerHandler;
	private final Handler mCallbackHandler;
	private final HandlerThread mHandlerThread;
	
	/**
	 * Both flags are volatile because the caller's thread writes them while the picker thread
	 * reads them.
	 */
	private volatile boolean mStopped = false;
	private volatile boolean mRunning = false;
	
	public interface Listener {
		void onAlbumArtDownloaded(long albumId, String filename);
	}
	private Listener mListener;
	/**
	 * mFileIndex starts at 1 and grows only after a good file, so accepted files are numbered 1,
	 * 2, 3 with no gaps, and a failed attempt's file is overwritten by the next try.
	 */
	private int mFileIndex;
	private long mAlbumId;
	private int mSearchSize;
	private int mStartOffset;
	private String mAlbumName;
	private String mArtist;
	private FileDownloader mDownloader;
	private List<AlbumArtInfo> mCandidateList;
	private File mCacheDir = new File(CACHE_DIR);

	public AlbumArtPicker(Context context) {
		mContext = context;
		mHandlerThread = new HandlerThread("AlbumArtPickerThread");
		mHandlerThread.start();
		mPickerHandler = new PickerHandler(mHandlerThread.getLooper());
		// A Handler built with no Looper binds to the current thread's Looper, so the constructor
		// must run on a thread that has one, and callbacks are delivered there.
		mCallbackHandler = new CallbackHandler();
	}
	
	public void destroy() {
		stop();
		quitThread();
	}
	
	@TargetApi(18)
	private void quitThread() {
		// quitSafely needs API level 18.
		mHandlerThread.quitSafely();
	}
	
	public void start(long albumId,
					  String albumName,
					  String artist,
					  int downloadSize,
					  Listener listener) {
		// A start while a download pass is running is ignored. mRunning is cleared by stop() or
		// when a pass ends.
		if (!mRunning) {
			
			mRunning = true;
			mStopped = false;
			mCandidateList = null;
			mStartOffset = 0;
			mFileIndex = 1;
			
			mAlbumId = albumId;
			mSearchSize = downloadSize;
			mListener = listener;
			mAlbumName = new String(albumName);
			mArtist = new String(artist);
			
			// Posting the message makes download run on the picker thread, not the caller's.
			mPickerHandler.sendEmptyMessage(MSG_DOWNLOAD_ALBUM_ART);
		}
	}
	
	public void loadNextPage(String albumName, String artist) {
		// With the same album and artist, the search goes on from the current offset and file
		// index. Otherwise start begins again at offset 0 and index 1, with the old album id, size
		// and listener.
		if (Utils.equals(mAlbumName, albumName) && Utils.equals(mArtist, artist)) {
			mPickerHandler.sendEmptyMessage(MSG_DOWNLOAD_ALBUM_ART);
		} else {
			start(mAlbumId, albumName, artist, mSearchSize, mListener);
		}
	}
	
	public void stop() {
		mStopped = true;
		mRunning = false;
		if (mDownloader != null)
			mDownloader.stop();
		// Removing pending messages drops any queued page requests and any callbacks not yet
		// delivered.
		mPickerHandler.removeCallbacksAndMessages(null);
		mCallbackHandler.removeCallbacksAndMessages(null);
	}
	
	public static void clearCache() {
		// listFiles returns null when the directory does not exist.
		File[] files = new File(CACHE_DIR).listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}
	
	private void download() throws JSONException, IOException, URISyntaxException {
		if (!mCacheDir.exists())
			mCacheDir.mkdirs();
		
		if (!mStopped) {
			mCandidateList = GoogleAlbumartSearcher.search(mAlbumName, mArtist, false, SEARCH_SIZE, mStartOffset);
			mStartOffset += SEARCH_SIZE;
			
			// i counts the files still needed and drops only on success. For example, with
			// mSearchSize 3 and 8 candidates where 2 fail, 5 downloads are tried.
			for (int i = mSearchSize; i > 0;) {
				if (mStopped)
					return;
				if (mCandidateList == null)
					break;	// no candidates left
				if (downloadFile())
					i--;	// one file downloaded
			}
			if (mCandidateList != null) {
				mCandidateList.clear();
				mCandidateList = null;
			}
		}
	}
	
	private boolean downloadFile() throws JSONException, IOException, URISyntaxException {
		boolean result = false;
		
		if (!mStopped && mCandidateList != null) {
			// The head of the list is always the next candidate, and it is removed after each
			// attempt.
			String url = mCandidateList.get(0).url;
			String filename = String.format(CACHE_FILENAME, mAlbumId, mFileIndex);
			
			if (mDownloader == null)
				mDownloader = new FileDownloader();

			long fileSize = mDownloader.downloadFile(url, filename);
			
			// it's possible the downloader stopped
			// the file might be incompleted
			if (mStopped)
				return false;
			
			// skip this url no matter succeed or fail
			mCandidateList.remove(0);
			
			// A null list tells the download loop that this page has no candidates left.
			if (mCandidateList.size() == 0)
				mCandidateList = null;

			// A file counts only if it has bytes and its image bounds can be decoded.
			if (fileSize > 0 && BitmapUtils.decodeBounds(mContext, filename) != null) {
				// then tell the callback we got the result
				mFileIndex += 1;
				result = true;
				mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(MSG_CALLBACK, filename));
			}
		}
		
		return result;
	}

	class PickerHandler extends Handler {
		public PickerHandler(Looper looper) {
			super(looper);
		}

		@Override
        public void handleMessage(Message msg) {
			try {
				download();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// mRunning is cleared after every pass, even one that threw, so a later start is
			// accepted.
			mRunning = false;
        }
	}
	
	class CallbackHandler extends Handler {
		@Override
        public void handleMessage(Message msg) {
			if (msg.what == MSG_CALLBACK) {
				// execute callback in the thread that created the picker
				mListener.onAlbumArtDownloaded(mAlbumId, (String)msg.obj);
			}
		}
	}
}
