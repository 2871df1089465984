/*
 * Callback for a double tap; its result decides whether the touch is consumed.
 */
package com.prinoro.mplayer.views;

import android.view.View;

public interface OnDoubleClickListener {
    public abstract boolean onDoubleClick(View view);
}
