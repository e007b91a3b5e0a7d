package com.elrerex.charlieputhsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android's host that Robolectric leaves out: it runs the services that the app
 * starts (an IntentService's work on the calling thread), connects AudioCacheService to the
 * clients that bind it, and serves stubs/content on 127.0.0.1:8765.
 */
final class Host {
	static final String CONTENT = "http://127.0.0.1:8765/";
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	final AudioCacheService cacheService;
	/** Where the start example tells what the services are asked to do; tests leave it null. */
	java.io.PrintStream log;

	/** Robolectric resets Android between tests, but not the statics of the app and the support library. */
	Host() {
		try {
			for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
					AudioCacheService.class.getDeclaredField("cacheMaps")}) {
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Audio551466_PlaylistManager.setCurrentPlaylist(null);
		Audio551481_PlaylistManager.setLoadedPlaylist(null);
		Audio551487_PlaylistManager.setCurrentPlaylist(null);
		cacheService = start(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T start(Class<T> type) {
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/** Starts a screen as the launcher does and lets it load its playlist. */
	<T extends AudioScreen> T launch(Class<T> type) {
		T screen = Robolectric.buildActivity(type).setup().get();
		run();
		return screen;
	}

	/** Runs the main looper and each service started, until none is left. */
	void run() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	void deliver(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (log != null && (intent.getAction() != null || IntentService.class.isAssignableFrom(type))) {
				log.println("  " + type.getSimpleName() + " " + intent.getAction() + " " + intent.getExtras());
			}
			if (AudioService.ACTION_PLAY.equals(intent.getAction())) {
				// The media data that Robolectric's MediaPlayer needs for each source.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra(AudioService.EXTRA_SOURCE)),
						new ShadowMediaPlayer.MediaInfo(1000, 0));
			}
			if (IntentService.class.isAssignableFrom(type)) {
				Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(Robolectric.buildService(type, intent).create().get(), intent);
			} else if (intent.getAction() != null) {
				// Robolectric lists a bindService's intent, which has no action, with the started ones.
				start(type).onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for work on other threads. */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Collects the local broadcasts of the given actions. */
	List<Intent> listen(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** The context menu item that a long press on the row at the position gives. */
	static MenuItem menuItem(int id, int position) {
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
				(proxy, method, args) -> method.getName().equals("getItemId") ? (Object) id
						: method.getName().equals("getMenuInfo") ? info : null);
	}

	/** Serves the files of stubs/content, and text/html for a missing one. */
	static HttpServer serve() throws java.io.IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			File file = new File("stubs/content", exchange.getRequestURI().getPath());
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : "<html>Not here</html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", !found ? "text/html"
					: file.getName().endsWith(".m3u") ? "audio/x-mpegurl" : "audio/ogg");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
