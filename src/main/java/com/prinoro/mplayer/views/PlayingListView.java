/*
 * Playing-queue list that moves the play icon without rebuilding the list: setSelection records
 * the new position in the adapter, then redraws just the previous and new rows through redrawItem.
 * setAdapter must receive the PlayingListAdapter before setSelection is called.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PlayingListView extends ListView {
    private PlayingListAdapter mAdapter = null;
    private int mCurrentPos = -1;

    public PlayingListView(Context context) {
        super(context);
    }

    public PlayingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int pos) {
        mAdapter.setItemSelected(pos);
        redrawItem(mCurrentPos, false);
        mCurrentPos = pos;
        redrawItem(pos, true);
    }

    public void setAdapter(PlayingListAdapter adapter) {
        mAdapter = adapter;
        super.setAdapter(adapter);
    }


    private void redrawItem(int pos, boolean showIcon) {

        int firstVisiblePos = getFirstVisiblePosition();
        int lastVisiblePos = getLastVisiblePosition();
        // Off-screen rows are skipped; getView draws the right icon when they scroll in.
        if (pos < firstVisiblePos || pos > lastVisiblePos) {
            return;
        }
        // Children cover only visible rows: with first visible 10, position 12 is child 2.
        View view = getChildAt(pos - firstVisiblePos);

        mAdapter.setIcon(view, showIcon);
    }
}
