/*
 * Lists playlists with their name, a pluralised song count and an icon drawn from the album art of
 * the first song, resolved through the shared id-to-song map. It configures ArtListAdapter with
 * the playlist icon size and a default album drawable. It falls back to the default bitmap when a
 * playlist is empty or its songs do not resolve. The editable flag is only stored and read here.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.PlaylistInfo;
import com.prinoro.mplayer.utils.SongInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaylistAdapter extends ArtListAdapter {
    private final Map<Long, SongInfo> mSongIdMap;
    private final ArrayList<PlaylistInfo> mPlList =
            new ArrayList<>();
    private boolean mEditable = false;

    public PlaylistAdapter(Context context, List<PlaylistInfo> playlists, Map<Long, SongInfo> songIdMap) {
        super(context, R.dimen.play_list_icon_size, R.drawable.def_album_small);
        mSongIdMap = songIdMap;
        if (playlists != null) {
            mPlList.addAll(playlists);
        }
    }

    public void removeItem(PlaylistInfo pl) {
        // Notifies the list only when an item was actually removed; matching uses PlaylistInfo
        // equality.
        if (mPlList.remove(pl)) {
            notifyDataSetChanged();
        }
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public int getCount() {
        return mPlList != null ? mPlList.size() : 0;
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

        // getQuantityString picks the plural form for songCount, and String.format fills in the
        // same number.
        String format = mContext.getResources().getQuantityString(R.plurals.num_of_songs,
                pl.songCount);
        TextView numSongsView = (TextView) view.findViewById(R.id.playlist_number_of_songs);
        numSongsView.setText(String.format(format, pl.songCount));

        // Tracks whether art was set, so every recycled row gets either the first song's art or
        // the default.
        boolean iconSet = false;
        ImageView artView = (ImageView) view.findViewById(R.id.playlist_icon);
        if (pl.songCount > 0) {
            List<SongInfo> songs = pl.getSongList(mContext, mSongIdMap);
            if (songs != null && !songs.isEmpty()) {
                artView.setImageDrawable(getArtDrawable(artView, songs.get(0).albumArt));
                iconSet = true;
            }
        }
        if (!iconSet) {
            artView.setImageBitmap(getDefaultBitmap());
        }
        ImageView optionsIcon = (ImageView) view.findViewById(R.id.playlist_options_icon);
        // The options icon carries its row's PlaylistInfo as its tag.
        optionsIcon.setTag(pl);
        return view;
    }

    public int getIconDimension() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.play_list_icon_size);
    }
}
