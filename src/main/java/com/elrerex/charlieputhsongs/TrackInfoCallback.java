package com.elrerex.charlieputhsongs;

/** Gets a track's tags on the main thread: null when its file has none. */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
