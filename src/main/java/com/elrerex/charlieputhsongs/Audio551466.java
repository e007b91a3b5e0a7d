package com.elrerex.charlieputhsongs;

import android.content.Intent;

/**
 * An audio screen whose playlist Audio551466_PlaylistManager manages. Its $16-$19 classes set the fields below.
 */
public class Audio551466 extends AudioScreen {
	String playlistErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean trackInfoDialogShown;

	public Audio551466() {
		super(R.string.audio551466_playlist_id, R.string.audio551466_playlist_title,
				R.string.audio551466_playlist_author, R.string.audio551466_playlist_description,
				R.array.audio551466_files, R.array.audio551466_titles,
				R.array.audio551466_descriptions, R.array.audio551466_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio551466_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audio551466_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio551466_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio551466_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
		return new Audio551466$16(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio551466$17(this, item);
	}

	@Override
	Runnable createUncachedTrackInfo(AudioItem item) {
		return new Audio551466$18(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audio551466$19(this);
	}

	@Override
	boolean isTrackInfoReady() {
		return trackInfoDialogShown;
	}

	/** Plays the playlist track's first stream, or shows the message that $16 kept. */
	static void access$2900(Audio551466 screen, AudioItem item, PlaylistResult result) {
		screen.playStream(item, result, screen.playlistErrorMessage);
	}

	/** Builds dialog 2's text from the track info fields. */
	static void access$4300(Audio551466 screen) {
		screen.setTrackInfoText(screen.infoTitle, screen.getString(R.string.track_info_genre,
				screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoDescription));
	}

	/** Ends the pending track info request. */
	static void access$4500(Audio551466 screen) {
		screen.endTrackInfoRequest();
	}

	/** Drops the old dialog 2, so that showDialog builds it anew. */
	static void access$4700(Audio551466 screen) {
		screen.removeDialog(2);
	}
}
