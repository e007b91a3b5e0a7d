/*
 * Downloads a playlist URL on a new thread, collects its stream URLs resolved against the
 * playlist's own URL, and posts the outcome to the main looper. The cancelled flag is read only
 * when that post runs, so a cancel does not stop the network read but still turns the reply into
 * error -2 with an empty list.
 */
package com.elrerex.charlieputhsongs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches a remote .m3u or .pls playlist and parses its streams off the main thread, then answers
 * on the main thread: onError for a failure (-1 the fetch or read failed, -2 cancelled, -3 no
 * stream in it), then always onResult, with no stream after a failure.
 */
final class PlaylistRequest {
	interface PlaylistCallback {
		void onResult(PlaylistResult result);

		void onError(String message, int errorCode);
	}

	private final Context context;
	private final String url;
	private final PlaylistCallback callback;
	private volatile boolean cancelled;

	PlaylistRequest(Context context, String url, PlaylistCallback callback) {
		this.context = context.getApplicationContext();
		this.url = url;
		this.callback = callback;
	}

	void start() {
		new Thread(this::fetch).start();
	}

	void cancel() {
		cancelled = true;
	}

	private void fetch() {
		List<String> streams = new ArrayList<>();
		String message = null;
		int code = 0;
		try {
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			String text;
			try (InputStream in = connection.getInputStream()) {
				text = Playlist.readText(in);
			} finally {
				connection.disconnect();
			}
			// A PLS file is recognised by a leading [playlist] header; any other text is read as
			// M3U, where each non-blank line that does not start with # is a stream.
			boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
			for (String line : text.split("\n")) {
				line = line.trim();
				if (pls && line.matches("(?i)file\\d+=.*")) {
					streams.add(new URL(base, line.substring(line.indexOf('=') + 1).trim()).toString());
				} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
					streams.add(new URL(base, line).toString());
				}
			}
			if (streams.isEmpty()) {
				message = context.getString(R.string.playlist_has_no_stream, url);
				code = -3;
			}
		} catch (IOException e) {
			message = context.getString(R.string.playlist_unreachable, url);
			code = -1;
		}
		final String error = message;
		final int errorCode = code;
		final List<String> found = streams;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (cancelled) {
				callback.onError(context.getString(R.string.playlist_cancelled), -2);
			} else if (error != null) {
				callback.onError(error, errorCode);
			}
			callback.onResult(new PlaylistResult(cancelled || error != null
					? Collections.<String>emptyList() : found));
		});
	}
}
