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
        return null;
    }

    /**
     * The loader is created on first use, sized to the icon dimension.
     */
    protected BitmapDrawable getArtDrawable(ImageView imgView, String uri) {
        if (mAsyncBitmapLoader == null) {
            int size = mContext.getResources().getDimensionPixelSize(mIconSizeId);
            mAsyncBitmapLoader = new AsyncBitmapLoader(mContext, size, size, 0, 0.0f, true);
        }
        return LazyBitmapDrawable.getDrawable(mAsyncBitmapLoader, imgView, uri, getDefaultBitmap());
    }

    public void release(boolean clearCachedFiles) {
        mDefaultBitmap = null;
        if (mAsyncBitmapLoader != null) {
            mAsyncBitmapLoader.release(clearCachedFiles);
        }
    }

    private Bitmap getDefaultBitmap() {
        if (mDefaultBitmap == null) {
            mDefaultBitmap = BitmapUtils.loadResource(mContext, mDefaultArtId);
        }
        return mDefaultBitmap;
    }
}
