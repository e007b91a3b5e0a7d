package com.elrerex.charlieputhsongs;

final class Audio551487$17 implements TrackInfoCallback {
    final Audio551487 this$0;
    final AudioItem val$a;

    Audio551487$17(Audio551487 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // When result is null, artist, album and year are set to empty strings. The title and
        // description always come from the item.
        this$0.removeDialog(3);
        Audio551487.access$4500(this$0);
        this$0.trackTitle = val$a.title;
        if (result != null) {
            this$0.trackArtist = result.artist;
            this$0.trackAlbum = result.album;
            this$0.trackYear = result.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$a.description;
        Audio551487.access$4300(this$0);
        // trackInfoReady is set only after every field is filled and before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audio551487.access$4700(this$0);
        this$0.showDialog(2);
    }
}
