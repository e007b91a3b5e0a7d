package com.elrerex.charlieputhsongs;

import android.widget.Toast;

final class Audio551487$19 implements Runnable {
    final Audio551487 this$0;

    Audio551487$19(Audio551487 audio) {
        this$0 = audio;
    }

    /**
     * Closes dialog 3 and shows a toast in place of dialog 2.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
