package com.elrerex.charlieputhsongs;

final class Audio551481$17 implements TrackInfoCallback {
	final Audio551481 outer;
	final AudioItem item;

	Audio551481$17(Audio551481 this$0, AudioItem audioitem) {
		this.outer = this$0;
		this.item = audioitem;
	}

	/**
	 * Swaps dialog 3 for dialog 2. Missing track info leaves artist, album and genre empty instead
	 * of null.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		this.outer.removeDialog(3);
		Audio551481.access$4500(this.outer);
		this.outer.infoTitle = this.item.title;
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
		Audio551481.access$4300(this.outer);
		// The flag is set before the dialog is shown.
		this.outer.trackInfoDialogShown = true;
		Audio551481.access$4700(this.outer);
		this.outer.showDialog(2);
	}
}
