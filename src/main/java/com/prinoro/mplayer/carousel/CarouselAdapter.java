/*
 * Holds the context plus the reflection and bitmap size settings that subclasses read when
 * building carousel images. Subclasses supply a drawable per position through getBitmapDrawable.
 * Bitmap width and height start at 0, meaning they are not yet derived.
 */
package com.prinoro.mplayer.carousel;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public abstract class CarouselAdapter extends BaseAdapter {

	protected final Context mContext;
	protected boolean mKeepRatio = true;
	protected int mReflectionGap = 4;
	/**
	 * AlbumCarouselAdapter treats this as the reflection height relative to the image, deriving
	 * width = height / (1 + ratio).
	 */
	protected float mReflectionRatio = 0.4F;
    protected int mBitmapWidth = 0;
    protected int mBitmapHeight = 0;
	
	public CarouselAdapter(Context context) {
		super();
		mContext = context;
	}

	public boolean keepRatio(boolean keepRatio) {
		return mKeepRatio;
	}
	
	public void setKeepRatio(boolean keepRatio) {
		this.mKeepRatio = keepRatio;
	}

	public int reflectionGap() {
		return mReflectionGap;
	}
	
	public void setReflectionGap(int reflectionGap) {
		this.mReflectionGap = reflectionGap;
	}
	
	public float getReflectionRatio() {
		return mReflectionRatio;
	}
	
	public void setReflectionRatio(float reflectionRatio) {
		this.mReflectionRatio = reflectionRatio;
	}
	
	/**
	 * Returns the drawable for pos that will be set on imgView.
	 */
	public abstract BitmapDrawable getBitmapDrawable(int pos, ImageView imgView);
}
