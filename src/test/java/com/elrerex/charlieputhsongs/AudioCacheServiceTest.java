/*
 * Exercises AudioCacheService, its downloads, its saved indexes and its map through the intents
 * and broadcasts the app uses, with the files served by Host's local server. Each test drives the
 * service by starting it with an intent, or by calling it directly, and then lets Host deliver the
 * started services and idle the main looper. It checks the results in the files on disk, in the
 * cache items' states and in the list of local broadcasts. That list is registered once per test
 * at construction and keeps growing, so tests compare the whole list or clear it first.
 */
package com.elrerex.charlieputhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elrerex.charlieputhsongs.CacheItem.CacheItemState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServedTest {
	private static final String CACHE = "com.exampledev.charlieputhsongs.AudioCache.";
	private static final String EXTRA = "com.exampledev.charlieputhsongs.extra.";
	private static final String TONE = Host.CONTENT + "tone-a.ogg";
	private final AudioCacheService service = host.cacheService;
	/**
	 * Filled in the order the local broadcasts arrive; actions() reads it back as short names.
	 */
	private final List<Intent> received = host.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
			CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			// The extra 10 is the length of "broadcast.", so "…AudioCache.broadcast.DOWNLOADED"
			// becomes "DOWNLOADED".
			actions.add(intent.getAction().substring(CACHE.length() + 10));
		}
		return actions;
	}

	private void send(String action, String uri) {
		host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
		// Delivers the started service, plus any services it starts in turn, so the work has
		// finished when send returns.
		host.run();
	}

	private void offline() {
		// With no active network the service sees no connection; noConnectionStartsNoDownload
		// relies on this to check that startDownload refuses.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void downloadLandsTheFileAndSendsAutoplayThenIsAlreadyInCache() {
		send("DOWNLOAD", TONE);
		File file = new File(service.getFilePath(TONE));
		// Downloads land in the app's files dir under "audio", and the byte count must equal the
		// stub's.
		assertEquals(new File(host.app.getFilesDir(), "audio"), file.getParentFile());
		assertEquals(new File("stubs/content/tone-a.ogg").length(), file.length());
		assertTrue(service.isInCache(TONE));
		assertEquals(CacheItemState.DOWNLOADED, service.getCacheItem(TONE).state);
		// The AUTOPLAY_INTENT passed by send is fired once the download ends, as the first global
		// broadcast.
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// A second request for a URL already downloaded reports ALREADY_IN_CACHE instead of
		// downloading again.
		send("DOWNLOAD", TONE);
		assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), actions());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerEndsInError() {
		// Host.serve answers a missing file with text/html and a 404, which must leave no file
		// behind.
		send("DOWNLOAD", Host.CONTENT + "missing.ogg");
		assertEquals(List.of("ERROR"), actions());
		assertEquals(CacheItemState.ERROR, service.getCacheItem(Host.CONTENT + "missing.ogg").state);
		assertFalse(new File(service.getFilePath(Host.CONTENT + "missing.ogg")).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		server.createContext("/slow.ogg", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// Declares 6,553,600 bytes (100 chunks of 64 KiB) and sends a chunk every 50 ms, so
			// the download takes about 5 s and can still be cancelled.
			exchange.sendResponseHeaders(200, 100 * 65536);
			try {
				for (int i = 0; i < 100; i++) {
					exchange.getResponseBody().write(new byte[65536]);
					exchange.getResponseBody().flush();
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// the client went away
			}
			exchange.close();
		});
		String slow = Host.CONTENT + "slow.ogg";
		assertTrue(service.startDownload(slow, false, false, null));
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		Intent download = shadowOf(host.app).getNextStartedService();
		// The downloader runs on its own thread because Host would run onHandleIntent on this
		// thread, which would block until the whole body arrived.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		// A non-empty temp file proves the download is under way before it is cancelled.
		host.waitFor(() -> new File(service.getTempPath(slow)).length() > 0);
		service.cancelDownload(slow);
		// cancelDownload starts a service intent; handing it to the running downloader instance,
		// with a new startId, is what lets the cancel reach the running download.
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		// Bounded wait, so a download that ignores the cancel still lets the asserts run and
		// report it.
		worker.join(5000);
		host.run();
		assertEquals(CacheItemState.CANCELLED, service.getCacheItem(slow).state);
		assertFalse(new File(service.getTempPath(slow)).exists());
		assertFalse(new File(service.getFilePath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		send("DOWNLOAD", TONE);
		File file = new File(service.getFilePath(TONE));
		// Going offline first shows that a delete does not need the network.
		offline();
		send("DELETE", TONE);
		// The DELETED broadcast can come from work off the main thread, so Host polls until it
		// arrives.
		host.waitFor(() -> actions().contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isInCache(TONE));
	}

	@Test
	public void savedIndexLoadsInAFreshService() throws Exception {
		service.selectCache("index");
		host.run();
		send("DOWNLOAD", TONE);
		assertTrue(actions().contains("SAVED"));
		received.clear();
		// Nothing has changed since the download's save, so an ONLY_IF_CHANGED save must send no
		// broadcast.
		host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.run();
		assertEquals(List.of(), actions());
		// Clears the map registered for "index" so that the fresh service must read the saved
		// file, which it reports with LOADED.
		AudioCacheService.registerCacheMap("index", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.selectCache("index");
		host.run();
		assertTrue(actions().contains("LOADED"));
		assertTrue(fresh.isInCache(TONE));
		assertEquals(service.getFilePath(TONE), fresh.getFilePath(TONE));
	}

	@Test
	public void mergeAndDeleteTakesInAnotherIndex() throws Exception {
		// Writes a separate index named "other" with one downloaded entry, so that it can be
		// merged into "current".
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		other.setFilePath("http://x/other.ogg", "/music/other.ogg");
		other.setDownloaded("http://x/other.ogg", true);
		AudioCacheSaver.write(host.app, "other", other);
		service.selectCache("current");
		host.run();
		service.startMergeAndDelete("other");
		host.run();
		// The merge finishes by deleting the other index file, and that can happen off the main
		// thread.
		host.waitFor(() -> !host.app.getFileStreamPath("other").exists());
		assertTrue(service.isInCache("http://x/other.ogg"));
		assertEquals("/music/other.ogg", service.getFilePath("http://x/other.ogg"));
	}

	@Test
	public void downloadForAnotherIndexIsRecordedThere() throws Exception {
		service.selectCache("first");
		host.run();
		// Captures the download intent while "first" is selected, so that it is delivered only
		// after "second" is selected.
		service.startDownload(TONE, false, false, null);
		Intent download = shadowOf(host.app).getNextStartedService();
		service.selectCache("second");
		host.run();
		host.deliver(download);
		host.run();
		assertFalse(service.isInCache(TONE));
		AudioCacheService.registerCacheMap("first", null);
		// The entry was recorded in the index it was started for, as read back from the "first"
		// file, and not in the current one.
		assertTrue(AudioCacheLoader.read(host.app, "first").isDownloaded(TONE));
		assertTrue(actions().contains("DOWNLOADED"));
	}

	@Test
	public void mapEvictsTheLeastRecentlyUsedDownloadPastItsSize() throws Exception {
		List<String> deleted = new ArrayList<>();
		// A size of 2 and a listener that logs each removal as "url success".
		AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
		for (String name : new String[] {"a", "b", "c"}) {
			File file = new File(host.app.getFilesDir(), name);
			assertTrue(file.createNewFile());
			map.setFilePath(name, file.getPath());
			if (!name.equals("c")) {
				map.setDownloaded(name, true);
			}
		}
		// Touching "a" makes "b" the least recently used download, because "c" is not yet
		// downloaded.
		map.getItem("a");
		// The third download exceeds the size of 2, so "b" is evicted, its file is deleted, and
		// the listener gets "b true".
		map.setDownloaded("c", true);
		assertEquals(List.of("b true"), deleted);
		assertFalse(new File(host.app.getFilesDir(), "b").exists());
		assertTrue(map.isDownloaded("a") && map.isDownloaded("c") && !map.isDownloaded("b"));
	}

	@Test
	public void noConnectionStartsNoDownload() {
		offline();
		assertFalse(service.startDownload(TONE, false, false, null));
		// No download service was started.
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
