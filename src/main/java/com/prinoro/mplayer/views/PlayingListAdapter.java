/*
 * Shows the now-playing queue as rows of duration and title, and marks the row at the current
 * position with an arrow icon. setItemSelected only records that position for later getView calls,
 * while setIcon lets PlayingListView restyle an on-screen row without a full refresh.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.SongInfo;
import com.prinoro.mplayer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlayingListAdapter extends BaseAdapter {


    public PlayingListAdapter(Context context, List<SongInfo> songList) {
        mContext = context;
        if (songList != null) {
            // Copies the songs, so later changes to the caller's list do not show; null leaves the
            // list empty.
            mSongList.addAll(songList);
        }
        mPlayIcon = context.getResources().getDrawable(R.drawable.arrow);
    }

    public int getCount() {
        return mSongList.size();
    }

    public Object getItem(int pos) {
        return null;
    }

    public long getItemId(int pos) {
        return mSongList.get(pos).id;
    }

    public View getView(int pos, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = View.inflate(mContext, R.layout.playing_list_item, null);
        }

        SongInfo song = mSongList.get(pos);

        TextView durView = (TextView) view.findViewById(R.id.duration_view);
        durView.setText(Utils.formatTime(song.duration));

        TextView titleView = (TextView) view.findViewById(R.id.title_view);
        titleView.setText(song.title);

        // Sets or clears the icon on every bind, since a recycled row may still carry the arrow.
        setIcon(view, pos == mCurrentPos);

        return view;
    }

    public void setItemSelected(int pos) {
        mCurrentPos = pos;
    }

    public void setIcon(View view, boolean showIcon) {
        ImageView iconView = (ImageView) view.findViewById(R.id.icon_view);
        iconView.setImageDrawable(showIcon ? mPlayIcon : null);
    }


    private final Context mContext;
    private final List<SongInfo> mSongList = new ArrayList<SongInfo>();
    private Drawable mPlayIcon;
    /**
     * -1 marks no current row.
     */
    private int mCurrentPos = -1;
}
