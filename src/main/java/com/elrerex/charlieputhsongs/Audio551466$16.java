package com.elrerex.charlieputhsongs;

/**
 * Forwards a playlist result for this item to the activity.
 */
final class Audio551466$16 implements PlaylistRequest.PlaylistCallback {
	final Audio551466 outer;
	final AudioItem item;

	Audio551466$16(Audio551466 this$0, AudioItem audioitem) {
		this.outer = this$0;
		this.item = audioitem;
	}

	@Override
	public void	onResult(PlaylistResult playlistresult) {
		Audio551466.access$2900(this.outer, this.item, playlistresult);
	}

	@Override
	public void onError(String s, int errorCode) {
        // Only codes -3 and -1 keep the message. Other codes are ignored.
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
