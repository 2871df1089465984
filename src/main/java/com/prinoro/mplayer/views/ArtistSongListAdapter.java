/*
 * Binds a private copy of one artist's songs to rows. The album name fills the second text field,
 * where the album adapter shows the artist, and each row's art is the song's own album art at
 * song_list_icon_size.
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

/**
 * The songs of the open artist: art, title, album and duration.
 */
public class ArtistSongListAdapter extends ArtListAdapter {
    private final ArrayList<SongInfo> mSongList = new ArrayList<>();

    public ArtistSongListAdapter(Context context, List<SongInfo> songList) {
        super(context, R.dimen.song_list_icon_size, R.drawable.def_album_small);
        // A null list gives an empty adapter.
        if (songList != null) {
            mSongList.addAll(songList);
        }
    }

    public int getCount() {
        return mSongList.size();
    }

    public long getItemId(int pos) {
        return mSongList.get(pos).id;
    }

    public View getView(int pos, View view, ViewGroup viewgroup) {
        // Recycled rows are reused, and every field is set again so that none shows a former song.
        if (view == null) {
            view = View.inflate(mContext, R.layout.artist_song_list_item, null);
        }

        SongInfo song = mSongList.get(pos);

        TextView titleView = (TextView) view.findViewById(R.id.song_title);
        titleView.setText(song.title);

        TextView albumView = (TextView) view.findViewById(R.id.song_album);
        albumView.setText(song.albumName);

        TextView durView = (TextView) view.findViewById(R.id.song_duration);
        // The duration is in milliseconds; the tests show 150000 as 02:30.
        durView.setText(Utils.formatTime(song.duration));

        ImageView artView = (ImageView) view.findViewById(R.id.song_art);
        artView.setImageDrawable(getArtDrawable(artView, song.albumArt));

        return view;
    }
}
