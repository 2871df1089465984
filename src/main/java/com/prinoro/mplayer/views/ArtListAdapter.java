/*
 * Shared base of the album, artist and song adapters. A subclass's getView calls getArtDrawable
 * with the row's art uri. getArtDrawable builds one AsyncBitmapLoader on first use and hands it,
 * the ImageView, the uri and the shared default bitmap to LazyBitmapDrawable. release clears the
 * default bitmap and releases the loader, which later binds keep using.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prinoro.mplayer.utils.AsyncBitmapLoader;
import com.prinoro.mplayer.utils.BitmapUtils;
import com.prinoro.mplayer.utils.LazyBitmapDrawable;

/**
 * Rows whose art is loaded asynchronously, square at the given dimen, with the default art shown
 * until it arrives and when there is none.
 */
abstract class ArtListAdapter extends BaseAdapter {
    protected final Context mContext;
    private final int mIconSizeId;
    private final int mDefaultArtId;
    private AsyncBitmapLoader mAsyncBitmapLoader;
    private Bitmap mDefaultBitmap;

    ArtListAdapter(Context context, int iconSizeId, int defaultArtId) {
        mContext = context;
        mIconSizeId = iconSizeId;
        mDefaultArtId = defaultArtId;
    }

    public Object getItem(int pos) {
        // No item object is offered; rows are found by position or item id.
        return null;
    }

    /**
     * The loader is created when the first row binds, sized to the square icon dimension, and
     * the default bitmap is passed as the fallback image.
     */
    protected BitmapDrawable getArtDrawable(ImageView imgView, String uri) {
        if (mAsyncBitmapLoader == null) {
            // getDimensionPixelSize converts the dimen to whole pixels, and that one value is used
            // for both width and height.
            int size = mContext.getResources().getDimensionPixelSize(mIconSizeId);
            mAsyncBitmapLoader = new AsyncBitmapLoader(mContext, size, size, 0, 0.0f, true);
        }
        return LazyBitmapDrawable.getDrawable(mAsyncBitmapLoader, imgView, uri, getDefaultBitmap());
    }

    /**
     * Drops the default bitmap, which is reloaded on its next use, and releases the loader. The
     * same loader object is used for later rows.
     */
    public void release(boolean clearCachedFiles) {
        mDefaultBitmap = null;
        if (mAsyncBitmapLoader != null) {
            mAsyncBitmapLoader.release(clearCachedFiles);
        }
    }

    /**
     * Loaded on first use and shared by all rows.
     */
    protected Bitmap getDefaultBitmap() {
        if (mDefaultBitmap == null) {
            mDefaultBitmap = BitmapUtils.loadResource(mContext, mDefaultArtId);
        }
        return mDefaultBitmap;
    }
}
