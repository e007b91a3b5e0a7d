package com.elrerex.charlieputhsongs;

import java.util.List;

/** The streams that a remote playlist lists, in its order. */
public class PlaylistResult {
	final List<String> streams;

	PlaylistResult(List<String> streams) {
		this.streams = streams;
	}
}
