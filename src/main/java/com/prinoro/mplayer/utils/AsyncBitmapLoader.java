package com.prinoro.mplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads bitmaps one at a time in queue order. The head of mTaskList is the entry being loaded
 * while mAsyncTask is non-null. Drawables and cached bitmaps are held softly, so the GC may clear
 * them.
 */
public class AsyncBitmapLoader {
	private MyAsyncTask mAsyncTask = null;
	/**
	 * Index 0 must only be removed by start() or bitmapLoaded(). Other code marks it stale by
	 * nulling imageViewRef instead.
	 */
	private List<SoftReference<LazyBitmapDrawable>> mTaskList;
	private final CacheManager mCache;
	private final SoftReference<Context> mContextRef;
	private final int mWidth;
	private final int mHeight;
	private final int mReflectionGap;
	private final float mReflectionRatio;
	private final boolean mKeepRatio;

	public AsyncBitmapLoader(Context context, int width, int height, int reflectionGap, float reflectionRatio, boolean keepRatio) {
		mContextRef = new SoftReference<Context>(context);
		mWidth = width;
		mHeight = height;
		mReflectionGap = reflectionGap;
		mReflectionRatio = reflectionRatio;
		mKeepRatio = keepRatio;
		// 100 is only the initial capacity; the list grows as needed.
		mTaskList = new ArrayList<SoftReference<LazyBitmapDrawable>>(100);
		mCache = new CacheManager();
	}
	
	public void release(boolean clearCachedFiles) {
		mTaskList.clear();
		mCache.clear(clearCachedFiles);
		if (mAsyncTask != null)
			mAsyncTask.cancel(true);
	}
	
	public void queue(LazyBitmapDrawable drawable) {
		mTaskList.add(new SoftReference<LazyBitmapDrawable>(drawable));
		// At most one AsyncTask runs. Later entries wait until bitmapLoaded starts the next one.
		if (mAsyncTask == null)
			start();
	}

	/**
	 * Returns a drawable wrapping the cached bitmap, the view's pending drawable with its uri
	 * updated, or null. Null means the caller must create and queue a new drawable.
	 */
	public BitmapDrawable getDrawable(ImageView imageView, String newUri) {
		// try to use cached bitmap
		final Bitmap bitmap = mCache.getBitmap(newUri);
		if (bitmap == null) {
			// this bitmap is not in cache
			// 1. check if the bitmap of this ImageView was previously queued to load
			// 1.1 if yes, then only replace with new uri
			// 1.2 if no, then return null
			int pos = 0;
			for (SoftReference<LazyBitmapDrawable> reference: mTaskList) {
				LazyBitmapDrawable oldDrawable = reference.get();
				if (oldDrawable != null) {
					final SoftReference<ImageView> viewRef = oldDrawable.imageViewRef;
					if (viewRef != null) {
						final ImageView previousView = oldDrawable.imageViewRef.get();
						if (previousView == imageView) {
							// yes found a stale task
							if (pos == 0 && (newUri == null || !newUri.equals(oldDrawable.uri))) {
								// currently in loading of old uri, mark this invalid so UI won't access it
								oldDrawable.imageViewRef = null;
								// Falling out of the loop returns null, so the caller queues a
								// fresh drawable for the new uri.
								break;
							}
							
							// it's still waiting in the queue
							// just replace with the new uri
							if (newUri == null)
								// remove from task list. so AsyncBitmapLoader will not execute it
								mTaskList.remove(pos);
							else
								oldDrawable.uri = newUri;
							// Removing inside the for-each is only valid because iteration ends
							// here.
							return oldDrawable;
						} // end if same image view
					} // end if imageViewRef not null
				} // end if oldDrawable not null
				
				pos++;
			} // end for all tasks in mTaskList
		}
		else {
			// the cached bitmap is available, clean possible pending records first
			removeTask(imageView);
			return new LazyBitmapDrawable(newUri, bitmap);
		}
		
		return null;
	}
	
	public void removeTask(ImageView imgView) {
		int pos = 0;
		for (SoftReference<LazyBitmapDrawable> reference: mTaskList) {
			LazyBitmapDrawable oldDrawable = reference.get();
			if (oldDrawable != null) {
				final SoftReference<ImageView> viewRef = oldDrawable.imageViewRef;
				if (viewRef != null) {
					final ImageView previousView = oldDrawable.imageViewRef.get();
					if (previousView == imgView) {
						// yes found a stale task
						if (pos == 0) {
							// currently in loading of old uri, mark this invalid so UI won't access it
							oldDrawable.imageViewRef = null;
						}
						else {
							// Removing is only valid because the loop returns right after.
							mTaskList.remove(pos);
						}
						
						return;
					}
				} // end if imageViewRef not null
			} // end if oldDrawable not null
			
			pos++;
		} // end for all tasks in mTaskList
	}

	/**
	 * Discards head entries whose drawable or view was collected or detached, then starts a task
	 * for the first live one.
	 */
	private void start() {
		while (!mTaskList.isEmpty()) {
			SoftReference<LazyBitmapDrawable> reference = mTaskList.get(0);
			LazyBitmapDrawable oldDrawable = reference.get();
			if (oldDrawable != null && oldDrawable.imageViewRef != null && oldDrawable.imageViewRef.get() != null) {
				mAsyncTask = new MyAsyncTask();
				mAsyncTask.execute(oldDrawable.uri);
				break;
			}
			mTaskList.remove(0);
		}
	}

	public Bitmap loadBitmap(String uri) {
		Context context = mContextRef.get();
		Bitmap bitmap = null;
		if (context != null && uri != null) {
			bitmap = BitmapUtils.decode(context, uri, mWidth, mHeight, mReflectionGap, mReflectionRatio, mKeepRatio);
			// A null decode is cached as a soft reference to null, which getBitmap treats as a
			// miss.
			mCache.cache(uri, bitmap);
		}
		return bitmap;
	}
	/**
	 * Runs on the UI thread after each load. The head entry is removed even when the bitmap is
	 * null or the view is gone, so the queue always advances.
	 */
	public void bitmapLoaded(Bitmap bitmap) {
		if (!mTaskList.isEmpty()) {
			SoftReference<LazyBitmapDrawable> reference = mTaskList.get(0);
			// imageViewRef was nulled if the view was reassigned during the load, so a stale
			// bitmap is never shown.
			if (bitmap != null && reference != null) {
				LazyBitmapDrawable oldDrawable = reference.get();
				if (oldDrawable != null
					&& oldDrawable.uri != null
					&& oldDrawable.imageViewRef != null) {
					ImageView imgView = oldDrawable.imageViewRef.get();
					if (imgView != null) {
						imgView.setImageBitmap(bitmap);
					}
				}
			}

			mTaskList.remove(0);
			mAsyncTask = null;
			start();
		}
	}
	
	static class CacheManager {
		private HashMap<String, SoftReference<Bitmap>> mCache;
		
		public CacheManager() {
			mCache = new HashMap<String, SoftReference<Bitmap>>();
		}
		
		public synchronized void cache(String uri, Bitmap bitmap) {
			mCache.put(uri, new SoftReference<Bitmap>(bitmap));
		}
		
		public synchronized Bitmap getBitmap(String uri) {
			Bitmap bitmap = null;
			if (uri != null) {
				SoftReference<Bitmap> ref = mCache.get(uri);
				if (ref != null) {
					bitmap = ref.get();
				}
			}
			
			return bitmap;
		}
		
		/**
		 * clear the in-memory cache; clearCachedFiles is currently unused
		 */
		public synchronized void clear(boolean clearCachedFiles) {
			mCache.clear();
		}
	}
	
	class MyAsyncTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... uris) {
			return loadBitmap(uris[0]);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			bitmapLoaded(bitmap);
		}
	}
}
