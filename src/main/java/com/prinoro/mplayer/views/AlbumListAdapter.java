/*
 * Binds a private copy of the album list to grid cells. getView fills in the title and artist, and
 * through getBitmapDrawable asks ArtListAdapter for a drawable of the album's art, sized by
 * grid_icon_size, with def_album_large as the fallback.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The album grid: art, title and artist of each album. The item id is the album id.
 */
public class AlbumListAdapter extends ArtListAdapter {
    private final ArrayList<AlbumInfo> mAlbumList = new ArrayList<>();

    public AlbumListAdapter(Context context, List<AlbumInfo> albums) {
        super(context, R.dimen.grid_icon_size, R.drawable.def_album_large);
        // A null list gives an empty grid; copying keeps later changes to the caller's list out of
        // the grid.
        if (albums != null) {
            mAlbumList.addAll(albums);
        }
    }

    public int getCount() {
        return mAlbumList.size();
    }

    public long getItemId(int pos) {
        return mAlbumList.get(pos).id;
    }

    public View getView(int pos, View view, ViewGroup viewgroup) {
        // A recycled cell is reused, and all three fields are set again so that it shows nothing
        // of its former album.
        if (view == null) {
            view = View.inflate(mContext, R.layout.album_grid_item, null);
        }

        AlbumInfo album = mAlbumList.get(pos);

        TextView titleView = (TextView) view.findViewById(R.id.album_list_title);
        titleView.setText(album.title);

        TextView artistView = (TextView) view.findViewById(R.id.album_list_artist);
        artistView.setText(album.artist);

        ImageView artView = (ImageView) view.findViewById(R.id.album_list_art);
        artView.setImageDrawable(getBitmapDrawable(pos, artView));

        return view;
    }

    public BitmapDrawable getBitmapDrawable(int pos, ImageView imgView) {
        return getArtDrawable(imgView, mAlbumList.get(pos).albumArt);
    }
}
