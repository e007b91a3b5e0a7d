package com.elrerex.charlieputhsongs;

/**
 * Passes the loaded result, together with the captured AudioItem, to Audio551487.
 */
final class Audio551487$16 implements PlaylistRequest.PlaylistCallback {
    final Audio551487 this$0;
    final AudioItem val$a;

    Audio551487$16(Audio551487 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audio551487.access$2900(this$0, val$a, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (code == -3 || code == -1)
            this$0.errorMessage = message;
    }
}
