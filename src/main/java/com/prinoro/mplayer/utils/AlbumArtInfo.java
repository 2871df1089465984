/*
 * Immutable: all three fields are final and are set only by the constructor.
 */
package com.prinoro.mplayer.utils;

/**
 * One image found by the album-art search: its size in pixels and where to download it.
 */
public class AlbumArtInfo {
	public final int width;
	public final int height;
	public final String url;

	public AlbumArtInfo(int width, int height, String url) {
		this.width = width;
		this.height = height;
		this.url = url;
	}
}
