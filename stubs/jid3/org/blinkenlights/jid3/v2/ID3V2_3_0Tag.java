/*
 * Stand-in for the JID3 ID3-tag library, which no package registry serves. It holds only the
 * classes and members that utils.ID3Wrapper names, so the app compiles; it reads and writes no tag.
 */
package org.blinkenlights.jid3.v2;

public class ID3V2_3_0Tag {
	/**
	 * Always empty, and add and remove do nothing; JID3 keeps the tag's picture frames.
	 */
	public APICID3V2Frame[] getAPICFrames() {
		return new APICID3V2Frame[0];
	}

	public void removeAPICFrame(String description) {
	}

	public void addAPICFrame(APICID3V2Frame frame) {
	}
}
