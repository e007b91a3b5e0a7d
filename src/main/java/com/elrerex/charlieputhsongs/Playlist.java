package com.elrerex.charlieputhsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist's metadata and its tracks. PlaylistBuilder makes one; PlaylistLoader saves it to
 * and loads it from a private file of the app, as JSON.
 */
public class Playlist {
	final String id;
	final String name;
	final String title;
	final String author;
	final String version;
	final String description;
	final String artwork;
	final String source;
	final List<AudioItem> tracks;

	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		name = builder.name;
		title = builder.title;
		author = builder.author;
		version = builder.version;
		description = builder.description;
		artwork = builder.artwork;
		source = builder.source;
		tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
	}

	/**
	 * Collects the metadata and tracks on one thread; cancel may come from another, and stops
	 * the tracks being added and the build.
	 */
	static class PlaylistBuilder {
		private final String id;
		private final String name;
		String title;
		String author;
		String version;
		String description;
		String artwork;
		String source;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean running;
		private volatile boolean built;
		private volatile boolean cancelled;

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/** Returns null once cancelled. */
		Playlist build() {
			running = true;
			Playlist playlist = cancelled ? null : new Playlist(this);
			running = false;
			built = true;
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return !running && !built && !cancelled;
		}

		boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads or writes one playlist file. The managers set state to CANCELLED from the main
	 * thread; a load stops at the next track.
	 */
	static class PlaylistLoader {
		enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for a failed read; a
		 * file that is no playlist leaves the loader failed.
		 */
		void load(Context context, String name) throws IOException {
			state = State.LOADING;
			try (InputStream in = context.openFileInput(name)) {
				JSONObject json = new JSONObject(readText(in));
				PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"),
						json.optString("name", null));
				builder.title = json.optString("title", null);
				builder.author = json.optString("author", null);
				builder.version = json.optString("version", null);
				builder.description = json.optString("description", null);
				builder.artwork = json.optString("artwork", null);
				builder.source = json.optString("source", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && state != State.CANCELLED; i++) {
					JSONObject track = tracks.getJSONObject(i);
					builder.tracks.add(new AudioItem(track.getString("file"),
							track.optString("title", null), track.optString("description", null),
							track.optString("trackType", null)));
				}
				timestamp = json.getLong("saved");
				playlist = builder.build();
				if (state == State.LOADING) {
					state = State.DONE;
				}
			}
			catch (JSONException e) {
				if (state == State.LOADING) {
					state = State.FAILED;
				}
			}
			catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/** Writes the playlist with the time it was saved. */
		void save(Context context, String name) throws IOException {
			state = State.SAVING;
			try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType));
				}
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("title", playlist.title).put("author", playlist.author)
						.put("version", playlist.version).put("description", playlist.description)
						.put("artwork", playlist.artwork).put("source", playlist.source)
						.put("tracks", tracks).put("saved", now);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				timestamp = now;
				state = State.DONE;
			}
			catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		Playlist toPlaylist(Context context) {
			return playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isFailed() {
			return state == State.FAILED;
		}

		boolean isLoading() {
			return state == State.LOADING;
		}

		boolean isSaving() {
			return state == State.SAVING;
		}
	}

	/** Reads a whole stream as UTF-8 text. */
	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			text.write(buffer, 0, n);
		}
		return text.toString("UTF-8");
	}
}
