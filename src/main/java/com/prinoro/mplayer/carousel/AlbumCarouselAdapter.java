/*
 * Supplies the carousel with one ImageView per album in the array, showing each album's art
 * through a shared asynchronous loader. On the first getView call made while the parent has a
 * height, the bitmap size is derived from that height and a default album bitmap is decoded at
 * that size. getBitmapDrawable then creates the loader on first use and builds each drawable from
 * the album's art URI, the view and the default bitmap. release drops the default bitmap and
 * releases the loader, if one was created.
 */
package com.prinoro.mplayer.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.AlbumInfo;
import com.prinoro.mplayer.utils.AsyncBitmapLoader;
import com.prinoro.mplayer.utils.BitmapUtils;
import com.prinoro.mplayer.utils.LazyBitmapDrawable;

public class AlbumCarouselAdapter extends CarouselAdapter {

	private final AlbumInfo[] mAlbumList;
	private AsyncBitmapLoader mAsyncBitmapLoader;
	private Bitmap mDefaultBitmap = null;

	public AlbumCarouselAdapter(Context context, AlbumInfo[] albumList) {
		super(context);
		mAlbumList = albumList;
	}

	public void release(boolean clearCachedFiles) {
		// With the field cleared, the next getView decodes the default bitmap again.
		mDefaultBitmap = null;
		if (mAsyncBitmapLoader != null) {
			mAsyncBitmapLoader.release(clearCachedFiles);
		}
	}

	@Override
	public int getCount() {
		// A null album array counts as an empty carousel.
		return mAlbumList != null ? mAlbumList.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		// Album ids serve as item ids, so pos must lie within the array.
		return mAlbumList[pos].id;
	}

	@Override
    public View getView(final int pos, final View view, final ViewGroup parent) {
	    ImageView imgView;
	    
        // With no parent height yet the size cannot be derived; returning null here keeps the
        // one-time size step below from fixing the size at zero.
        if (parent.getHeight() == 0) {
            imgView = null;
        }
        else {
	        if (mBitmapWidth == 0) {
	            // Worked example: parent height 300 and ratio 0.4 give width 300 / 1.4 = 214 after
	            // truncation, while height stays 300 for image plus reflection. This runs only
	            // while the width is 0, so later height changes do not resize.
	            mBitmapWidth = mBitmapHeight = parent.getHeight();
	            if (mReflectionRatio > 0) {
	                mBitmapWidth = (int) (mBitmapHeight / (1 + mReflectionRatio));
	            }
	        }
	        
	        // Must follow the size step, because the decode reads mBitmapWidth.
	        loadDefaultBitmap();

	        if (view == null) {
	            imgView = new ImageView(mContext);
	            imgView.setLayoutParams(new Gallery.LayoutParams(mBitmapWidth, mBitmapHeight));
	        }
	        else {
	            // A recycled view keeps the layout params it was created with.
	            imgView = (ImageView)view;
	        }
	        
	        imgView.setImageDrawable(getBitmapDrawable(pos, imgView));
        }
        
        return imgView;
    }
	
	@Override
	public BitmapDrawable getBitmapDrawable(int pos, ImageView imgView) {
	    String uri = mAlbumList[pos].albumArt;
	        
	    if (mAsyncBitmapLoader == null) {
	        // Created lazily, after getView has set mBitmapWidth, with the width passed for both
	        // dimensions.
	        mAsyncBitmapLoader = new AsyncBitmapLoader(mContext, mBitmapWidth, mBitmapWidth, mReflectionGap, mReflectionRatio, true);
	    }
	    return LazyBitmapDrawable.getDrawable(mAsyncBitmapLoader, imgView, uri, mDefaultBitmap);
	}
	
	private void loadDefaultBitmap() {
		// Decoded once, with the size and reflection settings in force at the first call.
		if (mDefaultBitmap == null)
			mDefaultBitmap = BitmapUtils
					.decode(mContext, R.drawable.def_album_large, mBitmapWidth, mBitmapWidth, mReflectionGap, mReflectionRatio);
	}
}
