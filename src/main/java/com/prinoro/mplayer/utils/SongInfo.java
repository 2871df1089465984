/*
 * Holds fixed song details (id, title, artist, album name and id, duration, art path) as public
 * final fields, set once in the constructor.
 */
package com.prinoro.mplayer.utils;

public class SongInfo {
	final public long id;
	final public String title;
	final public String artist;
	final public String albumName; 
	final public int duration;
	final public long albumId;
	final public String albumArt;
	
	public SongInfo(long id, String title, String artist, String albumName, int duration, long albumId, String albumArt) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.albumName = albumName;
		this.duration = duration;
		this.albumId = albumId;
		this.albumArt = albumArt; 
	}
}
