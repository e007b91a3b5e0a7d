/*
 * Wires AudioScreen's hooks to Audio551466_PlaylistManager and to nested callbacks that write this
 * screen's fields. A playlist callback keeps the message of errors -3 and -1 and hands it, with
 * each result, to playStream. A track info request ends in one of three objects. CachedTrackInfo
 * and UncachedTrackInfo dismiss dialog 3, end the request, fill the six info fields, build the
 * text and show dialog 2. TrackInfoFailure only dismisses dialog 3 and shows a toast.
 */
package com.elrerex.charlieputhsongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio screen whose playlist Audio551466_PlaylistManager manages. Its nested classes set the fields below.
 */
public class Audio551466 extends AudioScreen {
	/**
	 * Written only by PlaylistTrackCallback.onError and never reset here, so later results are
	 * still passed the last kept message, or null if none was kept.
	 */
	String playlistErrorMessage;
	/**
	 * Filled by the track info classes just before buildTrackInfoText reads them; artist, album
	 * and genre are "" when no tags are known, and infoComment is always "".
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * Set by both success paths after the text is built; isTrackInfoReady returns it.
	 */
	boolean trackInfoDialogShown;

	public Audio551466() {
		super(R.string.audio551466_playlist_id, R.string.audio551466_playlist_title,
				R.string.audio551466_playlist_author, R.string.audio551466_playlist_description,
				R.array.audio551466_files, R.array.audio551466_titles,
				R.array.audio551466_descriptions, R.array.audio551466_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		// This and the next three hooks call static methods of Audio551466_PlaylistManager, so the
		// screen holds no playlist state itself.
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
		return new PlaylistTrackCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new CachedTrackInfo(this, item);
	}

	@Override
	Runnable createUncachedTrackInfo(AudioItem item) {
		return new UncachedTrackInfo(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new TrackInfoFailure(this);
	}

	@Override
	boolean isTrackInfoReady() {
		return trackInfoDialogShown;
	}

	/** Plays the playlist track's first stream, or shows the error message that was kept. */
	static void playPlaylistResult(Audio551466 screen, AudioItem item, PlaylistResult result) {
		screen.playStream(item, result, screen.playlistErrorMessage);
	}

	/** Builds dialog 2's text from the track info fields. */
	static void buildTrackInfoText(Audio551466 screen) {
		screen.setTrackInfoText(screen.infoTitle, screen.getString(R.string.track_info_genre,
				screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoDescription));
	}

	static final class PlaylistTrackCallback implements PlaylistRequest.PlaylistCallback {
		final Audio551466 outer;
		final AudioItem item;

		PlaylistTrackCallback(Audio551466 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public void	onResult(PlaylistResult playlistresult) {
			playPlaylistResult(this.outer, this.item, playlistresult);
		}

		@Override
		public void onError(String s, int errorCode) {
			// Codes -3 and -1 overwrite any earlier kept message; any other code is ignored and
			// leaves it as it was.
			switch (errorCode) {
			case -3:
			case -1:
				this.outer.playlistErrorMessage = s;
				break;
			default:
				break;
			}
		}
	}

	static final class CachedTrackInfo implements TrackInfoCallback {
		final Audio551466 outer;
		final AudioItem item;

		CachedTrackInfo(Audio551466 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is dismissed and the request ended before any field changes, whether or not
			// tags arrived.
			this.outer.removeDialog(3);
			this.outer.endTrackInfoRequest();
			this.outer.infoTitle = this.item.title;
			// A null TrackInfo gives blank tags, not null ones, which %s formatting would print as
			// the text null.
			if (trackinfo != null) {
				this.outer.infoArtist = trackinfo.artist;
				this.outer.infoAlbum = trackinfo.album;
				this.outer.infoGenre = trackinfo.genre;
			}
			else {
				this.outer.infoArtist = "";
				this.outer.infoAlbum = "";
				this.outer.infoGenre = "";
			}
			this.outer.infoComment = "";
			this.outer.infoDescription = this.item.description;
			buildTrackInfoText(this.outer);
			this.outer.trackInfoDialogShown = true;
			// Removing the old dialog 2 makes showDialog build it again with the new text instead
			// of reusing an earlier track's.
			this.outer.removeDialog(2);
			this.outer.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Here dialog 2 is removed before
	 * the fields are filled.
	 */
	static final class UncachedTrackInfo implements Runnable {
		final Audio551466 outer;
		final AudioItem item;

		UncachedTrackInfo(Audio551466 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public void run() {
			this.outer.removeDialog(3);
			this.outer.endTrackInfoRequest();
			this.outer.removeDialog(2);
			this.outer.infoTitle = this.item.title;
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
			this.outer.infoComment = "";
			this.outer.infoDescription = this.item.description;
			buildTrackInfoText(this.outer);
			this.outer.trackInfoDialogShown = true;
			this.outer.showDialog(2);
		}
	}

	/**
	 * Dismisses dialog 3 and shows a long toast.
	 */
	static final class TrackInfoFailure implements Runnable {
		final Audio551466 outer;

		TrackInfoFailure(Audio551466 outer) {
			this.outer = outer;
		}

		@Override
		public void run() {
			// Unlike the success paths, the request is not ended here, and the info fields and
			// flag keep their earlier values.
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
