package com.elrerex.charlieputhsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example (README): runs the app under Robolectric, the Android host here. It serves
 * stubs/content on 127.0.0.1:8765, starts each screen from the manifest's launcher entries, lets
 * it load its playlist, plays a track, downloads it and plays it from the cache, shows its track
 * info, plays the playlist track, and prints what the screens show and the services are asked
 * to do. It saves a screenshot of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final Host host = new Host();
	private final List<MediaPlayer> players = new ArrayList<>();

	@Test
	public void start() throws Exception {
		HttpServer server = Host.serve();
		host.log = System.out;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		PackageManager packages = host.app.getPackageManager();
		List<ResolveInfo> entries = packages.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0);
		for (ResolveInfo entry : entries) {
			AudioScreen screen = launch(packages, entry);
			ListView list = screen.findViewById(R.id.tracks);
			System.out.println("-- tap row 0");
			tap(list, 0);
			System.out.println("-- long press row 0, Download");
			screen.onContextItemSelected(Host.menuItem(R.string.download, 0));
			host.run();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			System.out.println("-- tap row 0 again");
			tap(list, 0);
			System.out.println("-- long press row 0, Track info");
			String path = host.cacheService.getFilePath(((AudioItem) list.getItemAtPosition(0)).file);
			readTags(path);
			screen.onContextItemSelected(Host.menuItem(R.string.track_info, 0));
			host.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			Dialog info = ShadowDialog.getLatestDialog();
			System.out.println("Dialog: " + shadowOf(info).getTitle() + "\n" + ((TextView) info.findViewById(android.R.id.message)).getText());
			info.dismiss();
			System.out.println("-- tap row 2, the playlist track");
			shadowOf(list).performItemClick(2);
			host.waitFor(() -> shadowOf(host.app).peekNextStartedService() != null);
			tap(list, -1);
			screenshot(screen);
		}
		System.out.println("== second start of each screen: its saved playlist file loads");
		Audio551466_PlaylistManager.setCurrentPlaylist(null);
		Audio551481_PlaylistManager.setLoadedPlaylist(null);
		Audio551487_PlaylistManager.setCurrentPlaylist(null);
		for (ResolveInfo entry : entries) {
			launch(packages, entry);
		}
		server.stop(0);
	}

	/** Starts the launcher entry's screen and prints what it shows. */
	private AudioScreen launch(PackageManager packages, ResolveInfo entry) throws Exception {
		System.out.println("== launcher entry " + entry.loadLabel(packages) + ": " + entry.activityInfo.name);
		AudioScreen screen = host.launch(Class.forName(entry.activityInfo.name).asSubclass(AudioScreen.class));
		ListView list = screen.findViewById(R.id.tracks);
		System.out.println("Title: " + screen.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			AudioItem item = (AudioItem) list.getItemAtPosition(i);
			System.out.println("  row " + i + ": " + item.title + " / " + item.description);
		}
		return screen;
	}

	/** Taps the row, if any, and tells what the last MediaPlayer does. */
	private void tap(ListView list, int row) {
		if (row >= 0) {
			shadowOf(list).performItemClick(row);
		}
		host.run();
		System.out.println("MediaPlayer " + players.size() + ": " + shadowOf(players.get(players.size() - 1)).getState());
	}

	/** The host's media retriever: the Vorbis comments of the file. */
	private static void readTags(String path) throws Exception {
		byte[] data = Files.readAllBytes(new File(path).toPath());
		String text = new String(data, StandardCharsets.ISO_8859_1);
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		in.position(text.indexOf("\u0003vorbis") + 7);
		int vendor = in.getInt();
		in.position(in.position() + vendor);
		for (int count = in.getInt(); count > 0; count--) {
			byte[] comment = new byte[in.getInt()];
			in.get(comment);
			String[] tag = new String(comment, StandardCharsets.UTF_8).split("=", 2);
			int key = tag[0].equals("ARTIST") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
					: tag[0].equals("ALBUM") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
					: tag[0].equals("GENRE") ? MediaMetadataRetriever.METADATA_KEY_GENRE
					: tag[0].equals("DATE") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
			if (key >= 0) {
				ShadowMediaMetadataRetriever.addMetadata(path, key, tag[1]);
			}
		}
	}

	private static void screenshot(AudioScreen screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
