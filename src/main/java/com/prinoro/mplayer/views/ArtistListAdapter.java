/*
 * Binds a private copy of the artist list to rows. For each row it formats the album and song
 * counts from resources, then looks up the artist's albums in the shared album map to show the
 * first album's art through ArtListAdapter.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.AlbumInfo;
import com.prinoro.mplayer.utils.ArtistInfo;
import com.prinoro.mplayer.utils.SongInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Artist rows: name, "n albums, m songs" and the art of the artist's first album. The maps are
 * kept by reference.
 */
public class ArtistListAdapter extends ArtListAdapter {
    private final ArrayList<ArtistInfo> mArtistList = new ArrayList<>();
    private final Map<Long, AlbumInfo> mAlbumMap;
    private final Map<Long, SongInfo> mSongMap;

    public ArtistListAdapter(Context context, List<ArtistInfo> artists,
            Map<Long, AlbumInfo> albumMap, Map<Long, SongInfo> songMap) {
        super(context, R.dimen.artist_list_icon_size, R.drawable.def_album_small);
        mAlbumMap = albumMap;
        mSongMap = songMap;
        if (artists != null) {
            mArtistList.addAll(artists);
        }
    }

    public int getCount() {
        return mArtistList.size();
    }

    public long getItemId(int pos) {
        return mArtistList.get(pos).id;
    }

    public View getView(int pos, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = View.inflate(mContext, R.layout.artist_list_item, null);
        }

        ArtistInfo artist = mArtistList.get(pos);

        TextView nameView = (TextView) view.findViewById(R.id.artist_name);
        nameView.setText(artist.name);

        Resources res = mContext.getResources();
        // Each count is passed twice: once to pick the plural form and once as the format
        // argument. The tests' library gives Ann "2 albums, 3 songs" and Bob "1 album, 2 songs".
        String albums = res.getQuantityString(R.plurals.num_of_albums,
                artist.albumCount, artist.albumCount);
        String songs = res.getQuantityString(R.plurals.num_of_songs,
                artist.songCount, artist.songCount);
        TextView countView = (TextView) view.findViewById(R.id.artist_num_of_albums_and_songs);
        countView.setText(albums + ", " + songs);

        // A null uri shows the default art.
        String art = null;
        // The albums come from the album map passed in, so they reflect whatever the caller has
        // put there.
        List<AlbumInfo> albumList = artist.getAlbumList(mContext, mAlbumMap);
        // An artist with no albums, or whose first entry is null, keeps the null uri.
        if (!albumList.isEmpty() && albumList.get(0) != null) {
            art = albumList.get(0).albumArt;
        }
        ImageView artView = (ImageView) view.findViewById(R.id.artist_icon);
        artView.setImageDrawable(getArtDrawable(artView, art));

        return view;
    }
}
