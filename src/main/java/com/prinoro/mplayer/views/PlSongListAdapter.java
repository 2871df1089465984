/*
 * Backs the checkable song list used when editing a playlist. Each row pairs a SongListItem from
 * the given list with the SongInfo found under its id in the full song map, and shows duration,
 * title, artist and a checkbox. Selection lives in the items' own selected flags, so the selection
 * methods change the caller's list directly and the rows reflect it when next drawn.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.SongInfo;
import com.prinoro.mplayer.utils.SongListItem;
import com.prinoro.mplayer.utils.Utils;

import java.util.List;
import java.util.Map;

public class PlSongListAdapter extends BaseAdapter {


    /**
     * The list and map are stored by reference, so selection changes land in the caller's
     * SongListItem objects.
     */
    public PlSongListAdapter(Context context, Map<Long, SongInfo> allSongList, List<SongListItem> currPlList) {
        mContext = context;
        mAllSongList = allSongList;
        mItemList = currPlList;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        // Row ids are song ids, so a song listed twice gives two rows with the same id.
        return mItemList.get(pos).id;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(mContext, R.layout.pl_edit_song_list_item, null);
        }

        SongListItem item = mItemList.get(pos);
        SongInfo song = mAllSongList.get(item.id);

        TextView durView = (TextView) view.findViewById(R.id.song_duration);
        durView.setText(Utils.formatTime(song.duration));

        TextView titleView = (TextView) view.findViewById(R.id.song_title);
        titleView.setText(song.title);

        TextView artistView = (TextView) view.findViewById(R.id.song_artist);
        artistView.setText(song.artist);

        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        checkbox.setChecked(item.selected);

        return view;
    }

    public void setItemSelected(int pos, boolean selected) {
        mItemList.get(pos).selected = selected;
    }

    public void setAllItemSelected(boolean selected) {
        for (SongListItem item : mItemList) {
            item.selected = selected;
        }
    }

    public boolean isItemSelected(int pos) {
        return mItemList.get(pos).selected;
    }

    /**
     * An empty list counts as all selected, since the loop finds no unselected item.
     */
    public boolean isAllItemSelected() {
        for (SongListItem item : mItemList) {
            if (!item.selected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts selected items over the inclusive range between the two positions, given in either
     * order: posA 5 and posB 2 checks 2, 3, 4 and 5.
     */
    public int getSelectionCount(int posA, int posB) {
        int count = 0;
        int topPos = Math.max(posA, posB);
        int startPos = Math.min(posA, posB);
        for (int i = startPos; i <= topPos; i++) {
            if (mItemList.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets each flag over the same inclusive, order-independent range; setSelected(4, 4, true)
     * marks one row.
     */
    public void setSelected(int posA, int posB, boolean selected) {
        int topPos = Math.max(posA, posB);
        int startPos = Math.min(posA, posB);
        for (int i = startPos; i <= topPos; i++) {
            mItemList.get(i).selected = selected;
        }
    }


    private final Context mContext;
    private final Map<Long, SongInfo> mAllSongList;
    private final List<SongListItem> mItemList;

}
