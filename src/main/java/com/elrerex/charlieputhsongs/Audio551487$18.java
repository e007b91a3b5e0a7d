package com.elrerex.charlieputhsongs;

final class Audio551487$18 implements Runnable {
    final Audio551487 this$0;
    final AudioItem val$a;

    Audio551487$18(Audio551487 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    /**
     * Sets the same fields as the null-result path in Audio551487$17, but access$4700 runs before
     * the fields are set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio551487.access$4500(this$0);
        Audio551487.access$4700(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$a.description;
        Audio551487.access$4300(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
