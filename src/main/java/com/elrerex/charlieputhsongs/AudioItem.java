package com.elrerex.charlieputhsongs;

/**
 * One track of a playlist: the URL of its file, its title and description, and its track type
 * (an audio type, or m3u or pls for a remote playlist).
 */
public class AudioItem {
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
