package com.prinoro.mplayer.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAlbumartSearcher {
	/**
	 * The search service's scheme, host and port, e.g. "http://127.0.0.1:8090", read on each
	 * search from this system property.
	 */
	public static final String SERVER_PROPERTY = "albumart.search.server";
	private static final String DEFAULT_SERVER = "https://ajax.googleapis.com";

	private static final String URL_FACE = "/ajax/services/search/images?"
			+ "v=1.0&as_filetype=jpg&imgsz=large&imgtype=face&rsz=%1$d&start=%2$d&q=%3$s";

	private static final String URL_PHOTO = "/ajax/services/search/images?"
			+ "v=1.0&as_filetype=jpg&imgsz=large&imgtype=photo&rsz=%1$d&start=%2$d&q=%3$s";

	private static final String RESPONSE_DATA = "responseData";
	private static final String SEARCH_RESULTS = "results";

	private static final String WIDTH_PROPERTY = "width";
	private static final String HEIGHT_PROPERTY = "height";
	private static final String URL_PROPERTY = "url";

	static final int MIN_SIZE = 4;
	static final int MAX_SIZE = 8;

	/*
	 * Searches for album art on Google.
	 * 
	 * @param albumName Album name of the seed album.
	 * 
	 * @param artist Artist name of the seed album.
	 * 
	 * @param searchFace A boolean value indicating if the method searches for
	 * faces on the web images. If it's set to false, search photos.
	 * 
	 * @param size Number of items in the candidate list. Value range is 4 - 8.
	 * 
	 * @param start Start position of the searched web image results.
	 */
	public static List<AlbumArtInfo> search(String albumName, String artist,
			boolean searchFace, int size, int start) throws JSONException,
			IOException, URISyntaxException {

		// The size is clamped to 4-8 and sent as the rsz result count.
		if (size < MIN_SIZE)
			size = MIN_SIZE;
		else if (size > MAX_SIZE)
			size = MAX_SIZE;

		JSONObject jsonObj = doSearch(albumName, artist, searchFace, size,
				start);
		return buildCandidateList(jsonObj);
	}

	static JSONObject doSearch(String albumName, String artist,
			boolean searchFace, int size, int start) throws JSONException,
			IOException, URISyntaxException {
		// The query is "artist album"; a null name is concatenated as the text "null".
		String searchStr = URLEncoder.encode(artist + " " + albumName, "utf-8");
		// The format arguments are, in order, result count, start offset and encoded query.
		URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + String.format(
				(searchFace ? URL_FACE : URL_PHOTO), size, start,
				searchStr));

		URLConnection connection = url.openConnection();
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));

		JSONObject json = null;
		try {
			String line;
			// readLine drops line breaks; this is harmless for JSON because the lines are joined
			// back together.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			json = new JSONObject(builder.toString());
		} finally {
			reader.close();
		}
		return json;
	}

	static List<AlbumArtInfo> buildCandidateList(JSONObject jsonObj)
			throws JSONException {

		// org.json's getJSONObject and getJSONArray throw JSONException when the key is missing,
		// so a malformed response surfaces as an exception rather than a null list.
		JSONObject json = jsonObj.getJSONObject(RESPONSE_DATA);

		List<AlbumArtInfo> albumArtList = null;
		JSONArray jsonArray = null;
		if (json != null) {
			jsonArray = json.getJSONArray(SEARCH_RESULTS);
			if (jsonArray != null) {
				albumArtList = new ArrayList<AlbumArtInfo>();

				JSONObject jsonArtObj;
				AlbumArtInfo art;
				for (int i = jsonArray.length() - 1; i >= 0; i--) {
					jsonArtObj = jsonArray.getJSONObject(i);
					if (jsonArtObj != null) {
						// A result lacking width, height or url throws JSONException and aborts
						// the whole list.
						art = new AlbumArtInfo(
								jsonArtObj.getInt(WIDTH_PROPERTY),
								jsonArtObj.getInt(HEIGHT_PROPERTY),
								jsonArtObj.getString(URL_PROPERTY));

						if (art.url != null && !blacklist(art.url)) {
							// Add the item to the candidate list only when the
							// item's url is not null and not included in the
							// blacklist
							albumArtList.add(art);
						}
					}

					// Orders the list largest first, using the comparator below.
					Collections.sort(albumArtList, new SizeComparator());
				}
			}
		}
		return albumArtList;
	}

	private static class SizeComparator implements
			Comparator<AlbumArtInfo> {
		@Override
		public int compare(AlbumArtInfo obj1, AlbumArtInfo obj2) {
			// Descending by width plus height. Example: 800x600 (1400) sorts before 640x480
			// (1120).
			return ((obj2.width + obj2.height) - (obj1.width + obj1.height));
		}
	}

	/**
	 * Each entry is matched as a substring anywhere in the URL.
	 */
	private static final String[] _blacklists = { "51ctzs.com",
			"upload.ppstream.com", "wenming.cn", "baixiangxiang.com",
			"taramtamtam.com", "kk07.com", "dvktv.com", "chinanews.com",
			"thechineselibrarian.files.wordpress.com" };

	private static boolean blacklist(String uri) {
		for (String blacklist : _blacklists) {
			if (uri.contains(blacklist)) {
				return true;
			}
		}
		return false;
	}
}
