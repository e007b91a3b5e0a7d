/*
 * Drives the screens as a user would and checks the results, with Host running the services that
 * each screen starts. The tests cover playlist setup on first and second launch, playing a row's
 * URL and then its cached file through AudioService with its notification, and the download and
 * delete menu items reaching AudioCacheService and showing toasts.
 */
package com.elrerex.charlieputhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest extends ServedTest {
	private static final String TONE = Host.CONTENT + "tone-a.ogg";

	/**
	 * Flattens the title and rows into one string, e.g. "Songs, first set | Tone A: A calm tone in
	 * A | …", so a single assert compares the whole screen.
	 */
	private static String rows(AudioScreen screen) {
		ListView list = screen.findViewById(R.id.tracks);
		StringBuilder rows = new StringBuilder(screen.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			AudioItem item = (AudioItem) list.getItemAtPosition(i);
			rows.append(" | ").append(item.title).append(": ").append(item.description);
		}
		return rows.toString();
	}

	@Test
	public void firstStartExpandsAndSavesAndTheNextLoadsTheFile() {
		String shown = "Songs, first set | Tone A: A calm tone in A | Tone B: A brighter tone | Stream: A remote playlist";
		// First launch: the manager expands the resource arrays, saves them to
		// "Audio551466.playlist", and reports SAVED.
		assertEquals(shown, rows(host.launch(Audio551466.class)));
		assertTrue(host.app.getFileStreamPath("Audio551466.playlist").exists());
		assertEquals(PlaylistStatus.SAVED, Audio551466_PlaylistManager.getStatus(host.app));
		// Dropping the in-memory playlist makes the next launch load the saved file, which it
		// reports as FRESH, with the same rows.
		Audio551466_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(shown, rows(host.launch(Audio551466.class)));
		assertEquals(PlaylistStatus.FRESH, Audio551466_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void tapPlaysTheUrlThenTheCachedFileAndStopStopsIt() {
		Audio551481 screen = host.launch(Audio551481.class);
		ListView list = screen.findViewById(R.id.tracks);
		shadowOf(list).performItemClick(1);
		Intent play = shadowOf(host.app).getNextStartedService();
		// Before the download, a tap plays the remote URL itself.
		assertEquals(Host.CONTENT + "tone-c.ogg", play.getStringExtra(AudioService.EXTRA_SOURCE));
		screen.onContextItemSelected(Host.menuItem(R.string.download, 1));
		host.run();
		shadowOf(list).performItemClick(1);
		// After the download, the same tap plays the local cached file path instead.
		play = shadowOf(host.app).getNextStartedService();
		String path = host.cacheService.getFilePath(Host.CONTENT + "tone-c.ogg");
		assertTrue(new File(path).exists());
		assertEquals(path, play.getStringExtra(AudioService.EXTRA_SOURCE));

		List<MediaPlayer> players = new ArrayList<>();
		// Records each MediaPlayer as Robolectric creates it, so that the one that AudioService
		// plays can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		host.deliver(play);
		host.run();
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification playing = shadowOf(notifications).getNotification(R.id.now_playing_notification);
		assertEquals("Tone C", playing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Songs, second set", playing.extras.getString(Notification.EXTRA_TEXT));
		MediaPlayer player = players.get(0);
		assertTrue(player.isPlaying());
		// Stop must release the player (END state) and remove the now-playing notification.
		host.deliver(new Intent(AudioService.ACTION_STOP, null, host.app, AudioService.class));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(null, shadowOf(notifications).getNotification(R.id.now_playing_notification));
	}

	@Test
	public void downloadAndDeleteReachTheCacheService() throws Exception {
		Audio551487 screen = host.launch(Audio551487.class);
		screen.onContextItemSelected(Host.menuItem(R.string.download, 1));
		host.run();
		assertTrue(host.cacheService.isInCache(TONE));
		assertEquals("Downloaded " + TONE, ShadowToast.getTextOfLatestToast());
		screen.onContextItemSelected(Host.menuItem(R.string.delete_download, 1));
		host.run();
		// The delete finishes asynchronously, so Host polls until the cache no longer holds the
		// URL.
		host.waitFor(() -> !host.cacheService.isInCache(TONE));
		assertFalse(new File(host.cacheService.getFilePath(TONE)).exists());
		assertEquals("Deleted the download of " + TONE, ShadowToast.getTextOfLatestToast());
	}
}
