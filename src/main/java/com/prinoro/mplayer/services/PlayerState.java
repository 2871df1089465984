/*
 * Holds a snapshot of playback state: the current song id, the elapsed milliseconds, the repeat
 * mode, three flags and an optional song id list, and carries it across a Parcel. writeToParcel
 * and the private Parcel constructor must read and write the fields in the same order. The song
 * list is written only when isFullSongList is false.
 */
package com.prinoro.mplayer.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data Structure to capture/restore state of the player
 */
public class PlayerState implements Parcelable {
	/**
	 * A song id of -1 and a null list mean that nothing is set.
	 */
	public long playingSongId = -1;
	public long[] songIdList = null;
	public int elapseMs = 0;
	public int repeatMode = -1;
	public boolean shuffle = false;
	public boolean playing = false;
	public boolean isFullSongList = false;

	public PlayerState() {
	}

	public PlayerState(long songId,
					   int elapseMs,
					   int repeatMode,
					   boolean shuffle,
					   boolean playing,
					   boolean isFullSongList,
					   long[] songIdList) {
		this.playingSongId = songId;
		this.elapseMs = elapseMs;
		this.repeatMode = repeatMode;
		this.isFullSongList = isFullSongList;
		this.shuffle = shuffle;
		this.playing = playing;
		this.songIdList = songIdList;
	}

	private PlayerState(Parcel in) {
		this.playingSongId = in.readLong();
		this.elapseMs = in.readInt();
		this.repeatMode = in.readInt();
		// The three flags come back in the order they were written: shuffle, playing,
		// isFullSongList.
		boolean[] flags = new boolean[3];
		in.readBooleanArray(flags);
		this.shuffle = flags[0];
		this.playing = flags[1];
		this.isFullSongList = flags[2];
		// When isFullSongList is true the parcel holds no list, and songIdList stays null.
		if (!isFullSongList) {
			int size = in.readInt();
			// A written size of 0 leaves songIdList null, so an empty array that was sent out
			// comes back as null.
			if (size > 0) {
				this.songIdList = new long[size];
				in.readLongArray(this.songIdList);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(playingSongId);
		dest.writeInt(elapseMs);
		dest.writeInt(repeatMode);
		// The order of these flags must match the indexes that the Parcel constructor reads.
		boolean[] flagsToWrite = { shuffle, playing, isFullSongList };
		dest.writeBooleanArray(flagsToWrite);
		if (!isFullSongList) {
			if (songIdList != null && songIdList.length > 0) {
				dest.writeInt(songIdList.length);
				dest.writeLongArray(songIdList);
			} else {
				dest.writeInt(0);
			}
		}
	}

	public static final Parcelable.Creator<PlayerState> CREATOR = new Parcelable.Creator<PlayerState>() {
		@Override
		public PlayerState createFromParcel(Parcel in) {
			return new PlayerState(in);
		}

		@Override
		public PlayerState[] newArray(int size) {
			return new PlayerState[size];
		}
	};
}
