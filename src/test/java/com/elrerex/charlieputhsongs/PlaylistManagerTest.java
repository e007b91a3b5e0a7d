/*
 * Checks the playlist managers' intent service. It saves, loads, expands from the resource arrays
 * and cancels, and each run ends in a local broadcast whose action and STATUS extra the tests
 * compare. run() starts one intent through Host and reads back the last broadcast collected. The
 * static current playlist of each manager is set or cleared between steps, so that a load must
 * come from the saved file. roundTrip repeats the load, error, expand and reload sequence for the
 * two other managers, whose prefixes and accessors differ.
 */
package com.elrerex.charlieputhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.example.charlieputhsongs.PlaylistManager.extra.";
	private final Host host = new Host();
	private final String prefix = Audio551466_PlaylistManager.getActionPrefix();
	/**
	 * Every result broadcast of the Audio551466 manager lands here in order; run() reads the last
	 * one.
	 */
	private final List<Intent> received = host.listen(prefix + "broadcast.PLAYLIST_LOADED",
			prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
			prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");

	/**
	 * A one-track playlist whose fields all derive from id, so a reload can be checked field by
	 * field.
	 */
	private static Playlist playlist(String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "name " + id);
		builder.title = "title " + id;
		builder.author = "author";
		builder.artwork = "art.png";
		return builder.addTracks(new String[] {"http://x/a.ogg"}, new String[] {"A"}, new String[] {"a"},
				new String[] {"ogg"}).build();
	}

	/** The playlist that the managers last handed on to AudioService. */
	private static Playlist audioServicePlaylist() throws ReflectiveOperationException {
		// AudioService keeps the playlist in a static field, read here by reflection.
		Field field = AudioService.class.getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist) field.get(null);
	}

	/** Runs one intent of the manager and gives the broadcast it ended with and its status. */
	private String run(Intent intent) {
		host.app.startService(intent);
		host.run();
		Intent last = received.get(received.size() - 1);
		// E.g. "…broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives "PLAYLIST_NOT_LOADED
		// STALE"; a missing STATUS reads as "null".
		return last.getAction().substring(prefix.length() + "broadcast.".length()) + " " + last.getStringExtra(EXTRA + "STATUS");
	}

	private Intent intent(String action, String filename) {
		return new Intent(prefix + "action." + action, null, host.app, Audio551466_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expand(String filename, String screen, String manager) {
		// Targets the screen's own manager class by name, because each screen has its own manager
		// class and action prefix.
		Intent intent = new Intent(manager + "action.EXPAND").setClassName(host.app, getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// Resource names follow "<screen>_<array>", e.g. "audio551466_files"; getIdentifier
			// gives 0 when no such array exists.
			intent.putExtra(EXTRA + array + "_RES_ID", host.app.getResources().getIdentifier(
					screen.toLowerCase() + "_" + array.toLowerCase(), "array", host.app.getPackageName()));
		}
		return intent;
	}

	@Test
	public void savedPlaylistLoadsFreshAsTheCurrentOne() {
		Audio551466_PlaylistManager.setCurrentPlaylist(playlist("p1"));
		assertEquals("PLAYLIST_SAVED null", run(intent("SAVE", "p1.json")));
		Audio551466_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED null", run(Audio551466_PlaylistManager.createLoadIntent(host.app, "p1.json")));
		Playlist loaded = Audio551466_PlaylistManager.getCurrentPlaylist();
		assertEquals("p1 name p1 title p1 author art.png", loaded.id + " " + loaded.name + " " + loaded.title + " " + loaded.author + " " + loaded.artwork);
		assertEquals("http://x/a.ogg A a ogg", loaded.tracks.get(0).file + " " + loaded.tracks.get(0).title + " "
				+ loaded.tracks.get(0).description + " " + loaded.tracks.get(0).trackType);
		assertEquals(PlaylistStatus.FRESH, Audio551466_PlaylistManager.getStatus(host.app));
		assertFalse(Audio551466_PlaylistManager.isLoadingOrExpanding(host.app));
	}

	@Test
	public void oldMissingOrUnreadableFilesAreNotLoaded() throws Exception {
		Audio551466_PlaylistManager.setCurrentPlaylist(playlist("old"));
		run(intent("SAVE", "old.json"));
		File file = host.app.getFileStreamPath("old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
		// Backdates the "saved" time by two hours (7,200,000 ms), so a one-hour maximum age
		// (3,600,000 ms) finds the file STALE.
		Files.write(file.toPath(), json.put("saved", System.currentTimeMillis() - 7200000).toString().getBytes());
		assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L)));
		// Without a maximum age the same old file loads.
		assertEquals("PLAYLIST_LOADED null", run(intent("LOAD", "old.json")));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("LOAD", "missing.json")));
		try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
			out.write("not a playlist".getBytes());
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent("LOAD", "bad.json")));
		assertFalse(Audio551466_PlaylistManager.isLoadingOrExpanding(host.app));
		// An empty filename is an error, not a NOT_LOADED result.
		assertEquals("ERROR ERROR_LOADING", run(intent("LOAD", "")));
	}

	@Test
	public void expandBuildsTracksFromTheArraysAndSaves() throws Exception {
		Audio551466_PlaylistManager.setCurrentPlaylist(playlist("e"));
		assertEquals("PLAYLIST_SAVED null", run(expand("e.json", "Audio551466", prefix)));
		// Expansion hands the three-track playlist on to AudioService.
		assertEquals(3, audioServicePlaylist().tracks.size());
		// EXPANDED comes just before the SAVED that SAVE_AFTER_EXPANDING adds; the 10 is the
		// length of "broadcast.".
		assertEquals("PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction().substring(prefix.length() + 10));
		Audio551466_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED null", run(intent("LOAD", "e.json")));
		Playlist loaded = Audio551466_PlaylistManager.getCurrentPlaylist();
		// The title of the playlist that was current before expanding survives the save and
		// reload.
		assertEquals("title e", loaded.title);
		assertEquals(3, loaded.tracks.size());
		assertEquals(Host.CONTENT + "audio551466.m3u", loaded.tracks.get(2).file);
		assertEquals("m3u", loaded.tracks.get(2).trackType);
	}

	@Test
	public void saveWithoutPlaylistAndExpandWithoutPlaylistFail() {
		Audio551466_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "none.json")));
		assertEquals("ERROR ERROR_EXPANDING", run(expand("none.json", "Audio551466", prefix)));
		// Neither failure writes a file.
		assertFalse(host.app.getFileStreamPath("none.json").exists());
	}

	@Test
	public void cancelBeforeALoadReportsCancelledLoading() throws Exception {
		Audio551466_PlaylistManager.setCurrentPlaylist(playlist("c"));
		run(intent("SAVE", "c.json"));
		Audio551466_PlaylistManager manager = Robolectric.buildService(Audio551466_PlaylistManager.class).create().get();
		// The CANCEL goes to the same instance that then handles the LOAD, so the load sees that
		// it has been cancelled.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		manager.onHandleIntent(intent("LOAD", "c.json"));
		// Delivers the broadcasts and any services started by the handled intent.
		host.run();
		assertEquals("ERROR", received.get(received.size() - 1).getAction().substring(prefix.length() + 10));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio551466_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void builderCancelledFromAnotherThreadBuildsNothing() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("b", "b");
		assertTrue(builder.isPending());
		Thread cancel = new Thread(builder::cancel);
		cancel.start();
		// The join makes the other thread's cancel visible before the checks.
		cancel.join();
		assertTrue(builder.isCancelled());
		// A cancelled builder builds nothing, whatever tracks are added.
		assertNull(builder.addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"ogg"}).build());
	}

	private void roundTrip(String screen, String managerPrefix, Runnable clear, java.util.function.Supplier<Playlist> current) throws Exception {
		// A listener for this manager's prefix only, so the answers start at index 0.
		List<Intent> got = host.listen(managerPrefix + "broadcast.PLAYLIST_LOADED", managerPrefix + "broadcast.PLAYLIST_NOT_LOADED",
				managerPrefix + "broadcast.PLAYLIST_SAVED");
		Intent load = new Intent(managerPrefix + "action.LOAD").setClassName(host.app, "com.elrerex.charlieputhsongs." + screen + "_PlaylistManager")
				.putExtra(EXTRA + "FILENAME", screen + ".json");
		host.app.startService(load);
		host.run();
		assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA + "STATUS"));
		try (FileOutputStream out = host.app.openFileOutput(screen + ".json", 0)) {
			out.write("not a playlist".getBytes());
		}
		host.app.startService(load);
		host.run();
		// Unreadable JSON gives ERROR_LOADING, and the expansion that follows overwrites that
		// file.
		assertEquals("ERROR_LOADING", got.get(1).getStringExtra(EXTRA + "STATUS"));
		host.app.startService(expand(screen + ".json", screen, managerPrefix));
		host.run();
		assertTrue(got.get(2).getAction().endsWith("PLAYLIST_SAVED"));
		assertEquals(3, audioServicePlaylist().tracks.size());
		// Clears the in-memory playlist, so the last load must read the saved file.
		clear.run();
		host.app.startService(load);
		host.run();
		assertTrue(got.get(3).getAction().endsWith("PLAYLIST_LOADED"));
		// "title r" comes from playlist("r"), the one set before the round trip.
		assertEquals("title r", current.get().title);
		assertEquals("m3u", current.get().tracks.get(2).trackType);
	}

	@Test
	public void audio551481ManagerLoadsExpandsAndSaves() throws Exception {
		Audio551481_PlaylistManager.setLoadedPlaylist(playlist("r"));
		roundTrip("Audio551481", Audio551481_PlaylistManager.getPrefix(),
				() -> Audio551481_PlaylistManager.setLoadedPlaylist(null), Audio551481_PlaylistManager::getLoadedPlaylist);
	}

	@Test
	public void audio551487ManagerLoadsExpandsAndSaves() throws Exception {
		Audio551487_PlaylistManager.setCurrentPlaylist(playlist("r"));
		roundTrip("Audio551487", Audio551487_PlaylistManager.getActionPrefix(),
				() -> Audio551487_PlaylistManager.setCurrentPlaylist(null), Audio551487_PlaylistManager::getCurrentPlaylist);
	}
}
