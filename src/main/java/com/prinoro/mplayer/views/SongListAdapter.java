/*
 * Lists songs with duration, title, artist and album art, configuring ArtListAdapter with the song
 * icon size and a default album drawable. The songs are copied at construction, so the adapter
 * shows a fixed snapshot of the caller's list.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.SongInfo;
import com.prinoro.mplayer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends ArtListAdapter {
    private final ArrayList<SongInfo> mSongList = new ArrayList<>();

    public SongListAdapter(Context context, List<SongInfo> songlist) {
        super(context, R.dimen.song_list_icon_size, R.drawable.def_album_small);
        if (songlist != null) {
            mSongList.addAll(songlist);
        }
    }

    public int getCount() {
        return mSongList != null ? mSongList.size() : 0;
    }

    public long getItemId(int pos) {
        // A position at or past the end yields 0 instead of indexing the list.
        return mSongList != null && mSongList.size() > pos ? mSongList.get(pos).id : 0;
    }

    public View getView(int pos, View view, ViewGroup viewgroup) {
        if (view == null) {
            // Only a null view inflates a new row; recycled rows are rebound below.
            view = View.inflate(mContext, R.layout.song_list_item, null);
        }

        SongInfo song = mSongList.get(pos);

        TextView durView = (TextView) view.findViewById(R.id.song_duration);
        durView.setText(Utils.formatTime(song.duration));

        TextView titleView = (TextView) view.findViewById(R.id.song_title);
        titleView.setText(song.title);

        TextView artistView = (TextView) view.findViewById(R.id.song_artist);
        artistView.setText(song.artist);

        ImageView imgView = (ImageView) view.findViewById(R.id.song_art);
        // The image is replaced on every bind, so a recycled row drops the previous song's art.
        imgView.setImageDrawable(getArtDrawable(imgView, song.albumArt));

        return view;
    }

    public int getIconDimension() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.song_list_icon_size);
    }
}
