/*
 * Pairs a song id with a changeable selection flag.
 */
package com.prinoro.mplayer.utils;

public class SongListItem {
	public final long id;
	public boolean selected = false;
	public SongListItem(long id, boolean selected) {
		this.id = id;
		this.selected = selected;
	}
}
