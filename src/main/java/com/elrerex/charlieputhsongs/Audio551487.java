/*
 * Connects AudioScreen's hooks to Audio551487_PlaylistManager and to nested callbacks that write
 * this screen's fields. It differs from its sibling screens in showing a year tag, formatted with
 * track_info_year, where they show genre. The playlist callback keeps the message of errors -3 and
 * -1 for playStream. The two success paths for track info fill the fields, build the text, set
 * trackInfoReady and show dialog 2. TrackInfoFailure dismisses dialog 3 and shows a toast.
 */
package com.elrerex.charlieputhsongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio screen whose playlist Audio551487_PlaylistManager manages. Its nested classes set the fields below.
 */
public class Audio551487 extends AudioScreen {
	/**
	 * Set only for error codes -3 and -1 and not reset here; results after such an error still
	 * receive it, and it is null until one occurs.
	 */
	String errorMessage;
	/**
	 * Read by buildTrackInfoText right after the track info classes set them; trackArtist,
	 * trackAlbum and trackYear are "" without tags, and trackComment is always "".
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackDescription;
	/**
	 * True once either success path has built dialog 2's text; isTrackInfoReady returns it.
	 */
	boolean trackInfoReady;

	public Audio551487() {
		super(R.string.audio551487_playlist_id, R.string.audio551487_playlist_title,
				R.string.audio551487_playlist_author, R.string.audio551487_playlist_description,
				R.array.audio551487_files, R.array.audio551487_titles,
				R.array.audio551487_descriptions, R.array.audio551487_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		// The four playlist hooks call static methods of Audio551487_PlaylistManager, so this
		// screen keeps no playlist of its own.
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
		return trackInfoReady;
	}

	/** Plays the playlist track's first stream, or shows the error message that was kept. */
	static void playPlaylistResult(Audio551487 screen, AudioItem item, PlaylistResult result) {
		screen.playStream(item, result, screen.errorMessage);
	}

	/** Builds dialog 2's text from the track info fields. */
	static void buildTrackInfoText(Audio551487 screen) {
		screen.setTrackInfoText(screen.trackTitle, screen.getString(R.string.track_info_year,
				screen.trackArtist, screen.trackAlbum, screen.trackYear, screen.trackComment, screen.trackDescription));
	}

	static final class PlaylistTrackCallback implements PlaylistRequest.PlaylistCallback {
		final Audio551487 outer;
		final AudioItem item;

		PlaylistTrackCallback(Audio551487 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult(PlaylistResult result) {
			playPlaylistResult(outer, item, result);
		}

		@Override
		public final void onError(String message, int code) {
			// Any other code leaves errorMessage unchanged; a later -3 or -1 replaces it.
			if (code == -3 || code == -1)
				outer.errorMessage = message;
		}
	}

	static final class CachedTrackInfo implements TrackInfoCallback {
		final Audio551487 outer;
		final AudioItem item;

		CachedTrackInfo(Audio551487 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result) {
			// Runs before the fields are touched, so dialog 3 goes and the request ends even when
			// result is null.
			outer.removeDialog(3);
			outer.endTrackInfoRequest();
			outer.trackTitle = item.title;
			// trackYear comes from TrackInfo.year here; a null result blanks all three tags so no
			// null reaches the format arguments.
			if (result != null) {
				outer.trackArtist = result.artist;
				outer.trackAlbum = result.album;
				outer.trackYear = result.year;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}
			outer.trackComment = "";
			outer.trackDescription = item.description;
			buildTrackInfoText(outer);
			outer.trackInfoReady = true;
			// Removing dialog 2 first makes showDialog build a fresh one carrying the new text.
			outer.removeDialog(2);
			outer.showDialog(2);
		}
	}

	static final class UncachedTrackInfo implements Runnable {
		final Audio551487 outer;
		final AudioItem item;

		UncachedTrackInfo(Audio551487 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Sets the same fields as the null-result path in CachedTrackInfo, but dialog 2 is removed
		 * before the fields are set.
		 */
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.endTrackInfoRequest();
			outer.removeDialog(2);
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackComment = "";
			outer.trackDescription = item.description;
			buildTrackInfoText(outer);
			outer.trackInfoReady = true;
			outer.showDialog(2);
		}
	}

	static final class TrackInfoFailure implements Runnable {
		final Audio551487 outer;

		TrackInfoFailure(Audio551487 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// Does not end the request or touch the fields and flag, unlike the success paths.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
