/*
 * Stand-in for the JID3 ID3-tag library, which no package registry serves. It holds only the
 * classes and members that utils.ID3Wrapper names, so the app compiles; it reads and writes no tag.
 */
package org.blinkenlights.jid3;

import java.io.File;

public class MP3File extends MediaFile {
	/**
	 * The file is ignored, where JID3's MP3File reads and writes its tags.
	 */
	public MP3File(File file) {
	}
}
