/*
 * Stand-in for the JID3 ID3-tag library, which no package registry serves. It holds only the
 * classes and members that utils.ID3Wrapper names, so the app compiles; it reads and writes no tag.
 */
package org.blinkenlights.jid3.v2;

import java.io.InputStream;

public class APICID3V2Frame {
	public static class PictureType {
		public static final PictureType FrontCover = new PictureType();
	}

	public APICID3V2Frame(InputStream image) {
	}

	/**
	 * Always FrontCover, where JID3 gives the frame's own picture type.
	 */
	public PictureType getPictureType() {
		return PictureType.FrontCover;
	}

	public String getDescription() {
		return "";
	}
}
