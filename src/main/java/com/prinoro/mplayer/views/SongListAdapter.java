package com.prinoro.mplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.AsyncBitmapLoader;
import com.prinoro.mplayer.utils.BitmapUtils;
import com.prinoro.mplayer.utils.LazyBitmapDrawable;
import com.prinoro.mplayer.utils.SongInfo;
import com.prinoro.mplayer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Song rows show duration, title, artist and album art loaded asynchronously. The song list is
 * copied at construction.
 */
public class SongListAdapter extends BaseAdapter {
    private final ArrayList<SongInfo> mSongList = new ArrayList<>();
    private final Context mContext;
    private AsyncBitmapLoader mAsyncBitmapLoader;
    private Bitmap mDefaultBitmap;

    public SongListAdapter(Context context, List<SongInfo> songlist) {
        mContext = context;
        if (songlist != null) {
            mSongList.addAll(songlist);
        }
    }

    public int getCount() {
        return mSongList != null ? mSongList.size() : 0;
    }

    public Object getItem(int pos) {
        return null;
    }

    public long getItemId(int pos) {
        // Positions at or past the end give id 0 instead of throwing.
        return mSongList != null && mSongList.size() > pos ? mSongList.get(pos).id : 0;
    }

    public View getView(int pos, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = View.inflate(mContext, R.layout.song_list_item, null);
        }

        // Unlike getItemId, this has no range guard.
        SongInfo song = mSongList.get(pos);

        TextView durView = (TextView) view.findViewById(R.id.song_duration);
        durView.setText(Utils.formatTime(song.duration));

        TextView titleView = (TextView) view.findViewById(R.id.song_title);
        titleView.setText(song.title);

        TextView artistView = (TextView) view.findViewById(R.id.song_artist);
        artistView.setText(song.artist);

        ImageView imgView = (ImageView) view.findViewById(R.id.song_art);
        // Art is set on every bind, so a recycled row never keeps the previous song's art.
        imgView.setImageDrawable(getBitmapDrawable(imgView, song));

        return view;
    }

    /**
     * The loader is created when the first row binds, sized to the square song icon dimension, and
     * the default bitmap is passed as the fallback image.
     */
    private BitmapDrawable getBitmapDrawable(ImageView imgView, SongInfo song) {
        if (mAsyncBitmapLoader == null) {
            int size = getIconDimention();
            mAsyncBitmapLoader = new AsyncBitmapLoader(mContext, size, size, 0, 0.0f, true);
        }
        return LazyBitmapDrawable.getDrawable(mAsyncBitmapLoader, imgView, song.albumArt,
                getDefaultBitmap());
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

    public int getIconDimention() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.song_list_icon_size);
    }

    /**
     * Loaded on first use and shared by all rows.
     */
    private Bitmap getDefaultBitmap() {
        if (mDefaultBitmap == null) {
            mDefaultBitmap = BitmapUtils.loadResource(mContext, R.drawable.def_album_small);
        }
        return mDefaultBitmap;
    }
}
