/*
 * Replaces the front cover picture in an MP3's ID3v2.3 tag with the image at atFile. It finds the
 * song's path by id, removes the first front cover frame, adds a new picture frame read from the
 * image, and writes the tag back to the file.
 */
package com.prinoro.mplayer.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.blinkenlights.jid3.MP3File;
import org.blinkenlights.jid3.MediaFile;
import org.blinkenlights.jid3.v2.APICID3V2Frame;
import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;

public class ID3Wrapper {
	private void writeToAlbumArtID3Tag(final Context context, long songId,
			final String atFile) {
		String path = null;
		path = MusicStoreManager.getSongFilePath(context.getContentResolver(),
				songId);

		File file = new File(path);
		MediaFile mp3File = new MP3File(file);
		InputStream imageIs = null;

		try {
			// A tag of another version fails this cast, and the catch below swallows the error,
			// leaving the file unchanged.
			ID3V2_3_0Tag id3v2tag = (ID3V2_3_0Tag) mp3File.getID3V2Tag();
			if (id3v2tag != null) {
				APICID3V2Frame[] frames = id3v2tag.getAPICFrames();
				for (APICID3V2Frame i : frames) {
					if (i.getPictureType().equals(
							APICID3V2Frame.PictureType.FrontCover)) {
						// Frames are removed by description, and only the first front cover is
						// replaced.
						id3v2tag.removeAPICFrame(i.getDescription());
						break;
					}
				}

				File imageFile = new File(atFile);
				imageIs = new FileInputStream(imageFile);
				APICID3V2Frame frame = new APICID3V2Frame(imageIs);
				id3v2tag.addAPICFrame(frame);
				mp3File.setID3Tag(id3v2tag);
				mp3File.sync();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (imageIs != null)
					imageIs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
