/*
 * Tests the track-info dialog and playlist playback of audio screens under Robolectric. Each test
 * launches a screen through the shared host, triggers a context-menu item or a list click, then
 * waits for the resulting dialog, toast or started service. Tag metadata is registered against a
 * downloaded track's cached path so that the info dialog can read it. The dialog helper joins the
 * dialog's title and message into one string for comparison.
 */
package com.elrerex.charlieputhsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends ServedTest {

	/** Downloads the screen's first track and gives its cached file. */
	private String download(AudioScreen screen) {
		screen.onContextItemSelected(Host.menuItem(R.string.download, 0));
		host.run();
		return host.cacheService.getFilePath(((AudioItem) ((ListView) screen.findViewById(R.id.tracks)).getItemAtPosition(0)).file);
	}

	private String dialog2() throws Exception {
		// Both conditions are needed: a progress dialog can be the latest one and showing, so the
		// wait passes only once a different dialog, the info one, is on screen.
		host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		return shadowOf(dialog).getTitle() + "\n" + ((TextView) dialog.findViewById(android.R.id.message)).getText();
	}

	@Test
	public void cachedFileTagsShowInDialog2() throws Exception {
		Audio551487 screen = host.launch(Audio551487.class);
		String path = download(screen);
		// Metadata is keyed by the cached file path, so the download must happen first; tags never
		// added, such as album and comment here, appear as empty fields.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Ensemble");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		screen.onContextItemSelected(Host.menuItem(R.string.track_info, 0));
		assertEquals("Tone C\nArtist: Stub Ensemble\nAlbum: \nYear: 2026\nComment: \n\nThe highest tone", dialog2());
	}

	@Test
	public void uncachedTrackShowsTitleAndDescriptionOnly() throws Exception {
		Audio551466 screen = host.launch(Audio551466.class);
		// Position 1 has no cached file, so every tag field stays empty and only the title and
		// description appear.
		screen.onContextItemSelected(Host.menuItem(R.string.track_info, 1));
		assertEquals("Tone B\nArtist: \nAlbum: \nGenre: \nComment: \n\nA brighter tone", dialog2());
	}

	@Test
	public void failingReadShowsAToast() throws Exception {
		Audio551481 screen = host.launch(Audio551481.class);
		// The exception is tied to the cached file's data source, so the metadata read throws and
		// the screen shows a toast instead of a dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(download(screen)), new IllegalArgumentException());
		screen.onContextItemSelected(Host.menuItem(R.string.track_info, 0));
		host.waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void playlistTrackPlaysItsFirstStream() throws Exception {
		Audio551466 screen = host.launch(Audio551466.class);
		// Position 2 is a playlist entry; the started service must receive its first stream,
		// tone-c.ogg, as the source extra.
		shadowOf((ListView) screen.findViewById(R.id.tracks)).performItemClick(2);
		host.waitFor(() -> shadowOf(host.app).peekNextStartedService() != null);
		Intent play = shadowOf(host.app).getNextStartedService();
		assertEquals(Host.CONTENT + "tone-c.ogg", play.getStringExtra(AudioService.EXTRA_SOURCE));
	}

	@Test
	public void unreachablePlaylistShowsTheMessage() throws Exception {
		Audio551487 screen = host.launch(Audio551487.class);
		// With the server stopped, fetching the playlist fails.
		server.stop(0);
		shadowOf((ListView) screen.findViewById(R.id.tracks)).performItemClick(2);
		host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to read the playlist " + Host.CONTENT + "audio551487.m3u", ShadowToast.getTextOfLatestToast());
		// The screen stores the same text it toasts.
		assertEquals(ShadowToast.getTextOfLatestToast(), screen.errorMessage);
	}
}
