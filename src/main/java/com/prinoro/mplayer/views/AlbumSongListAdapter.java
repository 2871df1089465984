/*
 * Binds a private copy of the album's songs to rows, reusing recycled row views and setting every
 * field on each bind.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.SongInfo;
import com.prinoro.mplayer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs of the open album: title, artist and duration. The album art is shown once above the
 * list, so the rows have none.
 */
public class AlbumSongListAdapter extends BaseAdapter {
    private final ArrayList<SongInfo> mSongList = new ArrayList<>();
    private final Context mContext;

    public AlbumSongListAdapter(Context context, List<SongInfo> songList) {
        mContext = context;
        // A null list gives an empty adapter.
        if (songList != null) {
            mSongList.addAll(songList);
        }
    }

    public int getCount() {
        return mSongList.size();
    }

    public Object getItem(int pos) {
        // No item object is offered; callers use the position, or getItemId, which is the song id.
        return null;
    }

    public long getItemId(int pos) {
        return mSongList.get(pos).id;
    }

    public View getView(int pos, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = View.inflate(mContext, R.layout.album_song_list_item, null);
        }

        SongInfo song = mSongList.get(pos);

        TextView titleView = (TextView) view.findViewById(R.id.song_title);
        titleView.setText(song.title);

        TextView artistView = (TextView) view.findViewById(R.id.song_artist);
        artistView.setText(song.artist);

        TextView durView = (TextView) view.findViewById(R.id.song_duration);
        // The duration is in milliseconds; formatTime shows 200000 as 03:20, as the tests expect.
        durView.setText(Utils.formatTime(song.duration));

        return view;
    }
}
