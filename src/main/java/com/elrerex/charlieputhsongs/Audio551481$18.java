package com.elrerex.charlieputhsongs;

/**
 * Shows dialog 2 with only the item's title and description. Here access$4700 runs before the
 * fields are filled.
 */
final class Audio551481$18 implements Runnable {
	final Audio551481 outer;
	final AudioItem item;

	Audio551481$18(Audio551481 this$0, AudioItem audioitem) {
		this.outer = this$0;
		this.item = audioitem;
	}

	@Override
	public void run() {
		this.outer.removeDialog(3);
		Audio551481.access$4500(this.outer);
		Audio551481.access$4700(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audio551481.access$4300(this.outer);
		this.outer.trackInfoDialogShown = true;
		this.outer.showDialog(2);
	}
}
