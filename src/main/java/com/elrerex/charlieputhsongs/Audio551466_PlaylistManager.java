/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each result
 * as a local broadcast. Every step records a PlaylistStatus name in a private SharedPreferences
 * file, which the static getters read without a service instance. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets flags on the live loader or expander;
 * onHandleIntent checks those flags after each step. The loaded or expanded playlist goes into a
 * static field shared through get/setCurrentPlaylist. EXPAND reads that field, so a playlist has
 * to be loaded or set before an expansion.
 */
package com.elrerex.charlieputhsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551466_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix; getActionPrefix returns it to other classes.
	 */
	private static final String		ACTION_PREFIX = "com.example.charlieputhsongs.Audio551466.PlaylistManager.";
	private static final String		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String		EXTRA_PREFIX = "com.example.charlieputhsongs.PlaylistManager.";
	private static final String		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Names the preferences file that holds the last status; setStatus writes it and the static
	 * getStatus reads it.
	 */
	private static final String		STATUS_FILENAME = "com.example.charlieputhsongs.Audio551466.PlaylistManager";
	private static final String		STATUS_KEY_STATUS = "STATUS";
	
	/**
	 * It is static, so it outlives each service instance. It is assigned just before the loaded or
	 * expanded broadcast goes out, so a receiver calling getCurrentPlaylist sees the new playlist.
	 */
	private static Playlist			currentPlaylist;
	
	private LocalBroadcastManager
									broadcastManager;
	
	/**
	 * These fields are volatile because the worker thread assigns them in onHandleIntent, while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader
									playlistLoader;
	private volatile Playlist.PlaylistBuilder
									playlistExpander;
	/**
	 * Only a CANCEL intent sets this, and nothing in this class clears it, so it stays set for the
	 * rest of this service instance.
	 */
	private volatile boolean 		cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio551466_PlaylistManager() {
		super("Audio551466_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio551466_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio551466_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only loads and
		// expansions are cancelled here.
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null && 
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// The cancel is handled here because IntentService handles queued intents one at a
			// time on its worker. Routed through onHandleIntent, it would run only after the
			// current job had finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent still goes to super, which queues it for onHandleIntent; the CANCEL branch
		// there does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can show up in any of three places: the service flag, the loader
					// state or the expander state.
					if (!cancelled && 
							(playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							sendPlaylistLoadedBroadcast(playlist, filename);
						}
						else {
							// The broadcast carries whatever status loadPlaylist left: STALE,
							// NOT_FOUND or ERROR_LOADING.
							sendPlaylistNotLoadedBroadcast(filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once, so a concurrent setCurrentPlaylist can't swap
				// the playlist partway through an expansion.
				Playlist startPlaylist = currentPlaylist;
				if (startPlaylist != null) {
					String playlistId = startPlaylist.id;
					Playlist resultPlaylist = null;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = 
						(!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
						false));
					// A cancel that is already seen skips reading the resource arrays and building
					// the playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, startPlaylist.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							playlistExpander =
									new Playlist.PlaylistBuilder(
										startPlaylist.id,
										startPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = 
									res.getStringArray(descriptionsResId);
								String[] trackTypes = 
									res.getStringArray(trackTypesResId);
								// The builder starts with the same id and name and these four
								// fields, then adds tracks from the four parallel resource arrays.
								playlistExpander.title = startPlaylist.title;
								playlistExpander.author = startPlaylist.author;
								playlistExpander.description = startPlaylist.description;
								playlistExpander.artwork = startPlaylist.artwork;
								resultPlaylist = playlistExpander.addTracks(files, 
										titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Cancellation is checked before the result, so a build that finished after a
					// cancel is thrown away.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, currentPlaylist and the broadcast all get the expanded one.
						AudioService.onPlaylistExpanded(resultPlaylist);
						sendPlaylistExpandedBroadcast(resultPlaylist);
						// The save runs only after the expansion broadcast, so listeners see
						// EXPANDED before SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before savePlaylist runs, so onDestroy will not cancel the
				// loader that savePlaylist creates.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. A load that is cancelled without
	 * failing leaves LOADING, and the caller then finds the loader cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the load's own duration doesn't count
				// toward the age.
				long currentMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long dt = currentMillis - playlistLoader.timestamp;
					// With maxAgeMillis one day (86400000) and a timestamp two hours old, dt is
					// 7200000, so the result is FRESH. A timestamp in the future gives a negative
					// dt and so STALE. A max age of 0 or less accepts any age.
					if (maxAgeMillis <= 0 || (dt >= 0 && dt <= maxAgeMillis)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so a later CANCEL or onDestroy acts on this
			// save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This is reached on invalid arguments or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory copy supplies EXTRA_STATUS for broadcasts; the persisted copy serves the
		// static queries.
		status = newStatus;
		saveStatus(STATUS_KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				STATUS_FILENAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY_STATUS)) {
				// Returns UNKNOWN when nothing is stored. Enum.valueOf throws
				// IllegalArgumentException for a stored name that matches no constant.
				status = PlaylistStatus.valueOf(  
						sharedPreferences.getString(STATUS_KEY_STATUS, 
								PlaylistStatus.UNKNOWN.name()
			            )
				);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				(status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio551466_PlaylistManager.ACTION_LOAD, null,
				context, Audio551466_PlaylistManager.class);
		intent.putExtra(Audio551466_PlaylistManager.EXTRA_FILENAME,
				filename);
		// A max age of 0 turns off the staleness check, so the file loads whatever its age.
		intent.putExtra(Audio551466_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String filename) {
		sendErrorBroadcast(filename, null);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the status set just before this call. The filename and id are added
		// only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
