package com.elrerex.charlieputhsongs;

import android.content.Intent;

/**
 * An audio screen whose playlist Audio551487_PlaylistManager manages. Its $16-$19 classes set the fields below.
 */
public class Audio551487 extends AudioScreen {
	String errorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackDescription;
	boolean trackInfoReady;

	public Audio551487() {
		super(R.string.audio551487_playlist_id, R.string.audio551487_playlist_title,
				R.string.audio551487_playlist_author, R.string.audio551487_playlist_description,
				R.array.audio551487_files, R.array.audio551487_titles,
				R.array.audio551487_descriptions, R.array.audio551487_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio551487_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audio551487_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio551487_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio551487_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
		return new Audio551487$16(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio551487$17(this, item);
	}

	@Override
	Runnable createUncachedTrackInfo(AudioItem item) {
		return new Audio551487$18(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audio551487$19(this);
	}

	@Override
	boolean isTrackInfoReady() {
		return trackInfoReady;
	}

	/** Plays the playlist track's first stream, or shows the message that $16 kept. */
	static void access$2900(Audio551487 screen, AudioItem item, PlaylistResult result) {
		screen.playStream(item, result, screen.errorMessage);
	}

	/** Builds dialog 2's text from the track info fields. */
	static void access$4300(Audio551487 screen) {
		screen.setTrackInfoText(screen.trackTitle, screen.getString(R.string.track_info_year,
				screen.trackArtist, screen.trackAlbum, screen.trackYear, screen.trackComment, screen.trackDescription));
	}

	/** Ends the pending track info request. */
	static void access$4500(Audio551487 screen) {
		screen.endTrackInfoRequest();
	}

	/** Drops the old dialog 2, so that showDialog builds it anew. */
	static void access$4700(Audio551487 screen) {
		screen.removeDialog(2);
	}
}
