package com.elrerex.charlieputhsongs;

import android.content.Intent;

/**
 * An audio screen whose playlist Audio551481_PlaylistManager manages. Its $16-$19 classes set the fields below.
 */
public class Audio551481 extends AudioScreen {
	String playlistErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean trackInfoDialogShown;

	public Audio551481() {
		super(R.string.audio551481_playlist_id, R.string.audio551481_playlist_title,
				R.string.audio551481_playlist_author, R.string.audio551481_playlist_description,
				R.array.audio551481_files, R.array.audio551481_titles,
				R.array.audio551481_descriptions, R.array.audio551481_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio551481_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audio551481_PlaylistManager.getPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio551481_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio551481_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
		return new Audio551481$16(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio551481$17(this, item);
	}

	@Override
	Runnable createUncachedTrackInfo(AudioItem item) {
		return new Audio551481$18(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audio551481$19(this);
	}

	@Override
	boolean isTrackInfoReady() {
		return trackInfoDialogShown;
	}

	/** Plays the playlist track's first stream, or shows the message that $16 kept. */
	static void access$2900(Audio551481 screen, AudioItem item, PlaylistResult result) {
		screen.playStream(item, result, screen.playlistErrorMessage);
	}

	/** Builds dialog 2's text from the track info fields. */
	static void access$4300(Audio551481 screen) {
		screen.setTrackInfoText(screen.infoTitle, screen.getString(R.string.track_info_genre,
				screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoDescription));
	}

	/** Ends the pending track info request. */
	static void access$4500(Audio551481 screen) {
		screen.endTrackInfoRequest();
	}

	/** Drops the old dialog 2, so that showDialog builds it anew. */
	static void access$4700(Audio551481 screen) {
		screen.removeDialog(2);
	}
}
