/*
 * Shows a default album art bitmap in an ImageView while an AsyncBitmapLoader fetches the image
 * for a uri.
 */
package com.prinoro.mplayer.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public class LazyBitmapDrawable extends BitmapDrawable {
	public String uri;
	public SoftReference<ImageView> imageViewRef;

	/**
	 * Returns null for a null view. A null uri cancels any pending load for the view and shows the
	 * default. Otherwise it reuses the loader's drawable when it has one, or creates one that
	 * queues itself for loading.
	 */
	public static BitmapDrawable getDrawable(AsyncBitmapLoader asyncLoader,
			ImageView imageView, String uri, Bitmap defaultAlbumart) {
		BitmapDrawable drawable = null;
		if (imageView == null) {
			return null;
		} else if (uri == null) {
			asyncLoader.removeTask(imageView);
			drawable = new BitmapDrawable(defaultAlbumart);
		} else {
			drawable = asyncLoader.getDrawable(imageView, uri);
			if (drawable == null) {
				drawable = new LazyBitmapDrawable(asyncLoader, imageView, uri,
						defaultAlbumart);
			}
		}
		return drawable;
	}

	private LazyBitmapDrawable(AsyncBitmapLoader asyncLoader,
			ImageView imageView, String uri, Bitmap defaultAlbumart) {
		super(defaultAlbumart);

		this.uri = uri;
		// A soft reference lets the view be reclaimed while its load waits in the queue.
		this.imageViewRef = new SoftReference<ImageView>(imageView);

		if (uri != null) {
			asyncLoader.queue(this);
		}
	}

	/**
	 * Wraps a bitmap that is already loaded, with no view attached and no load queued.
	 */
	public LazyBitmapDrawable(String uri, Bitmap bitmap) {
		super(bitmap);
		this.uri = uri;
	}
}
