/*
 * Each subclass supplies its playlist manager hooks and its callback objects, while this class
 * owns the list, the receiver, the cache binding and the dialogs. onCreate registers the receiver,
 * binds AudioCacheService and starts loading; the broadcasts then either show the playlist or make
 * it from resources and ask for it to be expanded. The cache field is filled only once binding
 * completes, so play and track info fall back to the URL or the item's own fields until then.
 * trackInfoRequest ties each background tag read to the latest request, so late results are
 * dropped.
 */
package com.elrerex.charlieputhsongs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the three audio screens share. A screen loads its playlist through its own playlist
 * manager (or builds it from its resources and has the manager expand and save it), lists the
 * tracks, plays a tapped one through AudioService (a remote playlist through PlaylistRequest),
 * and offers Download, Delete download and Track info on a long press, through the bound
 * AudioCacheService. Dialog 2 shows track info; dialog 3 shows while it is read.
 */
abstract class AudioScreen extends Activity implements ServiceConnection {
	/**
	 * Prefix of AudioCacheService actions and broadcasts; CACHE_EXTRA prefixes their extras.
	 */
	private static final String CACHE = "com.exampledev.charlieputhsongs.AudioCache.";
	private static final String CACHE_EXTRA = "com.exampledev.charlieputhsongs.extra.";
	/**
	 * Prefix of the playlist manager extras such as STATUS and the *_RES_ID keys.
	 */
	private static final String MANAGER_EXTRA = "com.example.charlieputhsongs.PlaylistManager.extra.";

	/** Playlist id, title, author and description strings; files, titles, descriptions and track types arrays. */
	private final int[] playlistResources;
	/**
	 * Backs the adapter, so any change here must be followed by notifyDataSetChanged.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<AudioItem> adapter;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null until onServiceConnected and after a disconnect; every use in this class checks for
	 * null first.
	 */
	AudioCacheApi cache;
	private PlaylistRequest playlistRequest;
	/**
	 * The identity of the latest background tag read; only a post whose token still matches is
	 * delivered.
	 */
	private Object trackInfoRequest;
	private String infoDialogTitle;
	private String infoDialogText;

	/**
	 * Eight ids in order: index 0 to 3 are the id, title, author and description strings, 4 to 7
	 * the files, titles, descriptions and track types arrays.
	 */
	AudioScreen(int... playlistResources) {
		this.playlistResources = playlistResources;
	}

	abstract Intent createLoadIntent(String filename);

	abstract String getActionPrefix();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item);

	abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

	/** Shows what the item itself holds, for a track that is not in the cache. */
	abstract Runnable createUncachedTrackInfo(AudioItem item);

	abstract Runnable createTrackInfoFailure();

	/** The flag that the track info classes raise once dialog 2's text is ready. */
	abstract boolean isTrackInfoReady();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The prefix comes from the subclass, so each screen matches only its own manager's
			// broadcasts.
			String manager = getActionPrefix() + "broadcast.";
			if (action.equals(manager + "PLAYLIST_LOADED") || action.equals(manager + "PLAYLIST_EXPANDED")) {
				showPlaylist(getCurrentPlaylist());
			} else if (action.equals(manager + "PLAYLIST_NOT_LOADED")) {
				// With no saved playlist, the playlist is made from this screen's resources
				// instead.
				expandFromResources();
			} else if (action.equals(manager + "ERROR")) {
				toast(getString(R.string.playlist_error, intent.getStringExtra(MANAGER_EXTRA + "STATUS")));
			} else if (action.equals(CACHE + "broadcast.DOWNLOADED")) {
				toast(getString(R.string.downloaded, intent.getStringExtra(CACHE_EXTRA + "FROM_URI")));
			} else if (action.equals(CACHE + "broadcast.DELETED")) {
				toast(getString(R.string.deleted, intent.getStringExtra(CACHE_EXTRA + "FROM_URI")));
			} else if (action.equals(CACHE + "broadcast.ERROR")) {
				// FILE holds the downloader's message; it is empty for an index file not found yet.
				String message = intent.getStringExtra(CACHE_EXTRA + "ERROR_MESSAGE");
				message = message != null ? message : intent.getStringExtra(CACHE_EXTRA + "FILE");
				// An empty message produces no toast.
				if (message.length() > 0) {
					toast(getString(R.string.download_error, message));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_screen);
		ListView list = findViewById(R.id.tracks);
		// text1 is passed so ArrayAdapter finds a TextView, but getView then overwrites both lines
		// with title and description instead of the item's toString.
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2,
				android.R.id.text1, tracks) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
				((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).description);
				return row;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);
		IntentFilter filter = new IntentFilter();
		// These actions must match the ones onReceive compares against, or the broadcast never
		// arrives.
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
			filter.addAction(getActionPrefix() + "broadcast." + broadcast);
		}
		for (String broadcast : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
			filter.addAction(CACHE + "broadcast." + broadcast);
		}
		// The loader and saver add CATEGORY_DEFAULT to their broadcasts, and an intent matches
		// only a filter holding all its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(receiver, filter);
		// Binding is asynchronous; the cache arrives in onServiceConnected.
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
		if (Build.VERSION.SDK_INT >= 33) {
			// The permission result is not awaited; loading goes ahead regardless.
			requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
		}
		// The outcome comes back as one of the manager broadcasts registered above.
		startService(createLoadIntent(getPlaylistFilename()));
	}

	private String getPlaylistFilename() {
		// For example Audio551466 reads and saves "Audio551466.playlist".
		return getClass().getSimpleName() + ".playlist";
	}

	private void showPlaylist(Playlist playlist) {
		// A null playlist leaves the current list on screen.
		if (playlist != null) {
			setTitle(playlist.title);
			tracks.clear();
			tracks.addAll(playlist.tracks);
			adapter.notifyDataSetChanged();
		}
	}

	/** Makes the playlist from this screen's resources and has the manager add the tracks and save it. */
	private void expandFromResources() {
		int[] res = playlistResources;
		// The title string res[1] goes both to the constructor and to builder.title.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(getString(res[0]), getString(res[1]));
		builder.title = getString(res[1]);
		builder.author = getString(res[2]);
		builder.description = getString(res[3]);
		// The built playlist is stored before the EXPAND request is started.
		setCurrentPlaylist(builder.build());
		// The array ids res[4] to res[7] travel as extras, and SAVE_AFTER_EXPANDING is set to
		// true.
		startService(new Intent(createLoadIntent(getPlaylistFilename()))
				.setAction(getActionPrefix() + "action.EXPAND")
				.putExtra(MANAGER_EXTRA + "FILES_RES_ID", res[4])
				.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", res[5])
				.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", res[6])
				.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", res[7])
				.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void play(AudioItem item) {
		// Remote playlists are fetched through PlaylistRequest; the field keeps the latest one so
		// onDestroy can cancel it.
		if ("m3u".equals(item.trackType) || "pls".equals(item.trackType)) {
			playlistRequest = new PlaylistRequest(this, item.file, createPlaylistCallback(item));
			playlistRequest.start();
		} else {
			// A cached track plays from its local file; otherwise, or while unbound, it streams
			// from the URL.
			boolean cached = cache != null && cache.isInCache(item.file);
			startService(AudioService.createPlayIntent(this, cached ? cache.getFilePath(item.file) : item.file, item.title));
		}
	}

	/** Plays the first stream of a remote playlist, or shows why there is none. */
	final void playStream(AudioItem item, PlaylistResult result, String message) {
		// Only the first stream is played; with no streams and no kept message nothing is shown.
		if (!result.streams.isEmpty()) {
			startService(AudioService.createPlayIntent(this, result.streams.get(0), item.title));
		} else if (message != null) {
			toast(message);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids reuse the string ids so onContextItemSelected can tell them apart.
		menu.add(0, R.string.download, 0, R.string.download);
		menu.add(0, R.string.delete_download, 0, R.string.delete_download);
		menu.add(0, R.string.track_info, 0, R.string.track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The list is the only view registered for a context menu, so the position indexes tracks.
		AudioItem item = tracks.get(((AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		if (menuItem.getItemId() == R.string.track_info) {
			showTrackInfo(item);
		} else {
			// Any item that is neither track info nor Download is sent as DELETE.
			String action = menuItem.getItemId() == R.string.download ? "action.DOWNLOAD" : "action.DELETE";
			startService(new Intent(CACHE + action, null, this, AudioCacheService.class)
					.putExtra(CACHE_EXTRA + "FROM_URI", item.file));
		}
		return true;
	}

	/** Reads the tags of the track's cached file off the main thread; shows dialog 3 meanwhile. */
	private void showTrackInfo(AudioItem item) {
		// Every path that follows removes dialog 3: the uncached, result and failure classes each
		// do.
		showDialog(3);
		if (cache == null || !cache.isInCache(item.file)) {
			// Runs at once on the main thread, since there is no file to read.
			createUncachedTrackInfo(item).run();
			return;
		}
		String path = cache.getFilePath(item.file);
		TrackInfoCallback callback = createTrackInfoCallback(item);
		Runnable failure = createTrackInfoFailure();
		Handler main = new Handler(Looper.getMainLooper());
		// A fresh token per request: if track A is read and then track B is asked for, A's posts
		// see B's token and are skipped.
		Object request = new Object();
		trackInfoRequest = request;
		new Thread(() -> {
			try {
				TrackInfo info = readTrackInfo(path);
				// The results are posted to the main looper because the dialogs must be changed on
				// that thread.
				main.post(() -> {
					if (trackInfoRequest == request) {
						callback.onTrackInfo(info);
					}
				});
			} catch (IOException | RuntimeException e) {
				main.post(() -> {
					if (trackInfoRequest == request) {
						failure.run();
					}
				});
			}
		}).start();
	}

	private static TrackInfo readTrackInfo(String path) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// The tag order matches the TrackInfo constructor: artist, album, genre, year.
			int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
					MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_YEAR};
			String[] tags = new String[keys.length];
			boolean tagged = false;
			for (int i = 0; i < keys.length; i++) {
				tags[i] = retriever.extractMetadata(keys[i]);
				tagged |= tags[i] != null;
				tags[i] = tags[i] != null ? tags[i] : "";
			}
			// If any tag was found, the missing ones become empty strings; with none, null goes to
			// the callback, which then fills in empty fields.
			return tagged ? new TrackInfo(tags[0], tags[1], tags[2], tags[3]) : null;
		} finally {
			// Released in finally so the retriever is freed on failure too.
			retriever.release();
		}
	}

	/**
	 * Called by the result classes so that no further post for this request is delivered.
	 */
	final void endTrackInfoRequest() {
		trackInfoRequest = null;
	}

	final void setTrackInfoText(String title, String text) {
		infoDialogTitle = title;
		infoDialogText = text;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity keeps each dialog built here, which is why the subclasses remove dialog 2
		// before showing it again with new text.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		// Dialog 2 is built only once the ready flag is raised; the subclasses raise it before
		// calling showDialog(2).
		if (id == 2 && isTrackInfoReady()) {
			return new AlertDialog.Builder(this).setTitle(infoDialogTitle).setMessage(infoDialogText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Requires AudioCacheService to return a ServiceBinder whose service implements
		// AudioCacheApi.
		cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
		// One index per screen, for example "Audio551481.cache".
		cache.selectCache(getClass().getSimpleName() + ".cache");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cache = null;
	}

	private void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration and binding made in onCreate.
		broadcastManager.unregisterReceiver(receiver);
		unbindService(this);
		if (playlistRequest != null) {
			playlistRequest.cancel();
		}
		// Clearing the token drops any tag read result posted after the screen is gone.
		trackInfoRequest = null;
		super.onDestroy();
	}
}
