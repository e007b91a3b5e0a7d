package com.elrerex.charlieputhsongs;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, since duration 1 is LENGTH_LONG.
 */
final class Audio551466$19 implements Runnable {
	final Audio551466 outer;

	Audio551466$19(Audio551466 this$0) {
		this.outer = this$0;
	}

	@Override
	public void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
