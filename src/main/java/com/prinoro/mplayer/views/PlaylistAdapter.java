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
import com.prinoro.mplayer.utils.PlaylistInfo;
import com.prinoro.mplayer.utils.SongInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each row shows a playlist's name, song count and the art of its first song. The playlist list is
 * copied, but the song map is kept by reference.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Context mContext;
    private final Map<Long, SongInfo> mSongIdMap;
    private final ArrayList<PlaylistInfo> mPlList =
            new ArrayList<>();
    private boolean mEditable = false;
    private AsyncBitmapLoader mAsyncBitmapLoader;
    private Bitmap mDefaultBitmap;

    public PlaylistAdapter(Context context, List<PlaylistInfo> playlists, Map<Long, SongInfo> songIdMap) {
        mContext = context;
        mSongIdMap = songIdMap;
        if (playlists != null) {
            mPlList.addAll(playlists);
        }
    }

    /**
     * Removal uses PlaylistInfo equality, and the list only refreshes when something was actually
     * removed.
     */
    public void removeItem(PlaylistInfo pl) {
        if (mPlList.remove(pl)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Only stores the flag; rows are not refreshed by this call.
     */
    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public int getCount() {
        return mPlList != null ? mPlList.size() : 0;
    }

    public Object getItem(int pos) {
        return null;
    }

    public long getItemId(int pos) {
        return mPlList.get(pos).id;
    }

    public View getView(int pos, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = View.inflate(mContext, R.layout.pl_list_item, null);
        }

        PlaylistInfo pl = mPlList.get(pos);

        TextView plNameView = (TextView) view.findViewById(R.id.playlist_name);
        plNameView.setText(pl.name);

        // The song count both picks the plural form and fills the format, so a count of 1 gets the
        // singular string.
        String format = mContext.getResources().getQuantityString(R.plurals.num_of_songs,
                pl.songCount);
        TextView numSongsView = (TextView) view.findViewById(R.id.playlist_number_of_songs);
        numSongsView.setText(String.format(format, pl.songCount));

        // The default art is used when the count is 0 or the song list is null or empty. This way
        // a recycled row never keeps the previous playlist's art.
        boolean iconSet = false;
        ImageView artView = (ImageView) view.findViewById(R.id.playlist_icon);
        if (pl.songCount > 0) {
            // This runs on every bind of the row.
            List<SongInfo> songs = pl.getSongList(mContext, mSongIdMap);
            if (songs != null && !songs.isEmpty()) {
                artView.setImageDrawable(getBitmapDrawable(artView, songs.get(0)));
                iconSet = true;
            }
        }
        if (!iconSet) {
            artView.setImageBitmap(getDefaultBitmap());
        }
        ImageView optionsIcon = (ImageView) view.findViewById(R.id.playlist_options_icon);
        // The tag ties the options icon to this row's playlist, since the row view is recycled
        // across playlists.
        optionsIcon.setTag(pl);
        return view;
    }

    /**
     * The loader is created on first use, sized to the square playlist icon dimension, and the
     * default bitmap is passed as the fallback image.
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
     * After this call getDefaultBitmap reloads the resource on its next use. The loader object is
     * kept, not recreated.
     */
    public void release(boolean clearCachedFiles) {
        mDefaultBitmap = null;
        if (mAsyncBitmapLoader != null) {
            mAsyncBitmapLoader.release(clearCachedFiles);
        }
    }

    public int getIconDimention() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.play_list_icon_size);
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
