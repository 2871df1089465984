/*
 * Stand-in for the JID3 ID3-tag library, which no package registry serves. It holds only the
 * classes and members that utils.ID3Wrapper names, so the app compiles; it reads and writes no tag.
 */
package org.blinkenlights.jid3;

import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;

public abstract class MediaFile {
	/**
	 * JID3 reads, sets and writes tags here; these three only throw.
	 */
	public ID3V2_3_0Tag getID3V2Tag() throws Exception {
		throw new UnsupportedOperationException("ID3 stand-in: tags are not read");
	}

	public void setID3Tag(ID3V2_3_0Tag tag) {
		throw new UnsupportedOperationException("ID3 stand-in: tags are not written");
	}

	public void sync() throws Exception {
		throw new UnsupportedOperationException("ID3 stand-in: files are not written");
	}
}
