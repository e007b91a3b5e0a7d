/*
 * Loads playlists, expands them from string-array resources, and saves them, handling one queued
 * intent at a time on the IntentService worker thread and reporting each outcome as a local
 * broadcast. onHandleIntent dispatches on the intent action: load fills the static loadedPlaylist,
 * expand builds a larger playlist from it and can go on to savePlaylist, and save writes that
 * shared playlist to a file. Every status change goes through setStatus, which updates the
 * volatile field and commits the same value to SharedPreferences, so other components can poll it
 * through the static helpers. Cancel intents skip the queue in onStartCommand and flag the shared
 * loader and builder, which the worker checks after each step.
 */
package com.elrerex.charlieputhsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background.
 * <p/>
 * Results are reported through local broadcasts:<ul>
 * <li>When a playlist has been loaded, it sends a broadcast with the file name and the playlist's ID.
 * <li>When a playlist could not be loaded, it sends a broadcast with the status and the file name.
 * <li>When a playlist has been expanded, it sends a broadcast with the playlist's ID.
 * <li>When a playlist has been saved, it sends a broadcast with the file name.
 * <li>When errors occur in loading, expanding, or saving, it sends an error broadcast with the status.
 * </ul>
 * <p/>
 * The last loaded or expanded playlist is kept in a static field, and the current status
 * is stored in SharedPreferences so that it can be read with getStatus(ContextWrapper).
 *
 * @see Playlist
 */
public class Audio551481_PlaylistManager extends IntentService {
    // Extra carrying the status of the current expand, load or save operation
    static final String EXTRA_STATUS =
            "com.example.charlieputhsongs.PlaylistManager.extra.STATUS";
    // SharedPreferences file holding the status
    static private final String STATUS_FILENAME =
            "com.example.charlieputhsongs.Audio551481.PlaylistManager";
    // Key of the status in the SharedPreferences file
    static private final String STATUS_KEY = "STATUS";
    // Status of the current operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These action names and the broadcast actions below are all built from getPrefix(), so they
     * share one namespace.
     */
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    static final String ACTION_PLAYLIST_LOADED = getPrefix() +
            "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED = getPrefix() +
            "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = getPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast sent when loading, expanding or saving fails
    static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    // Extras for name of file
    static final String EXTRA_FILENAME =
            "com.example.charlieputhsongs.PlaylistManager.extra.FILENAME";
    // Extras for the age of the playlist that will be considered fresh
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.charlieputhsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extras for current playlist ID
    static final String EXTRA_PLAYLIST_ID =
            "com.example.charlieputhsongs.PlaylistManager.extra.PLAYLIST_ID";
    // If absent or false, only expands and does not save
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.charlieputhsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Resource IDs of the string arrays used for expanding
    static final String EXTRA_FILES_RES_ID =
            "com.example.charlieputhsongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.example.charlieputhsongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.charlieputhsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.charlieputhsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The current task's builder and loader live in fields. The worker thread writes them and
     * onStartCommand and onDestroy read them on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A cancel intent sets this on the main thread, and the worker reads it between steps. Nothing
     * in this class resets it; the same cancel also calls stopSelf.
     */
    private volatile boolean cancelled;
    // Last loaded playlist
    private static Playlist loadedPlaylist;
    /**
     * Assigned in onCreate, before any intent reaches onHandleIntent, so the broadcast helpers can
     * use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio551481_PlaylistManager() {
        super("Audio551481_PlaylistManager");
    }

    /**
     * Lets other classes set the playlist that expand and save intents act on. Loads and expands
     * here replace it too.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save still running is not marked
        // cancelled. Otherwise a loader that is loading or saving is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives. onHandleIntent gets intents one after another on the worker thread,
            // so a cancel queued behind a long load would come too late.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to super and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 1000*60*60*24 = 86,400,000 ms, one day.
                // createLoadIntent passes 0 instead.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // setStatus must come before broadcastError, because broadcastError reads the
                // status field for its extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // This local variable shadows the static field of the same name. The field is only
                // set on success, below, by qualifying it with the class name.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // && binds tighter than ||, so this is true if the flag is set or the loader or
                // the builder reports cancellation. A cancelled load is reported this way even if
                // loadPlaylist returned a playlist.
                if (cancelled || loader != null && loader.isCancelled()
                        || builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a loaded playlist replaces the shared one. A stale, missing or failed
                    // load leaves the previous playlist in place.
                    Audio551481_PlaylistManager.loadedPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion uses whatever playlist the last load, expand or setLoadedPlaylist left
                // in the static field. If there is none, it fails with ERROR_EXPANDING, and the
                // broadcast has no file name or ID.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each of the four resource IDs defaults to 0 when absent. getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, so callers need to
                // supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the extra is true and the file name is not empty. A
                // missing file name still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean doSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // The flag is checked only before building. A cancel that arrives during addTracks
                // is caught through builder.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before building, so onStartCommand
                        // and onDestroy can cancel it while addTracks runs. Its id and name come
                        // from the loaded playlist, and title, version, description and source are
                        // copied next.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (builder != null) {
                            final String[] rsrcFiles = resources.getStringArray(filesResId);
                            final String[] rsrcTitles = resources.getStringArray(titlesResId);
                            final String[] rsrcDescrs = resources.getStringArray(descriptionsResId);
                            final String[] rsrcTrackTypes = resources.getStringArray(trackTypeResId);

                            builder.title = playlist.title;
                            builder.version = playlist.version;
                            builder.description = playlist.description;
                            builder.source = playlist.source;
                            expandedPlaylist = builder.addTracks(rsrcFiles, rsrcTitles, rsrcDescrs, rsrcTrackTypes).build();
                        }
                    }
                }
                // Checked before the result, so a cancelled build is reported as
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one before the broadcast, so a
                    // receiver calling getLoadedPlaylist sees it. A later save intent writes this
                    // expanded version.
                    Audio551481_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // The save runs on the same thread after the broadcast. Listeners therefore
                    // get PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first also keeps onDestroy from flagging the loader as cancelled.
                // A null shared playlist or a missing file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing -- this is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it was read and is fresh. Otherwise it returns null and leaves
     * the reason in status: NOT_FOUND, ERROR_LOADING or STALE, or the status unchanged when the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The loader is stored in the field before load, so a cancel intent arriving mid-load can
        // flag it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before load, so time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load ends in ERROR_LOADING; a cancelled one leaves the status to the
                // caller, which reports CANCELLED_LOADING.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return null;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
                // age exceeds the limit and the playlist is STALE. A future timestamp gives a
                // negative age, also STALE. A maxAge of 0 or less skips the test.
                long ageOfPlaylist = now - loader.timestamp;
                if (maxAge > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh load is converted and handed to AudioService.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty file name fails with ERROR_SAVING before the loader is
     * touched. Success ends in SAVED and a PLAYLIST_SAVED broadcast; an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the expand path calls this method while status is EXPANDED, and
        // onDestroy spares the loader only while status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist and replaces any loader left from a load, so a cancel
        // now targets the save.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
    }

    /**
     * Every status change goes through here, so the field read by broadcastError and the stored
     * value read by getStatus agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        // commit writes synchronously, so the new status is stored before the next step or
        // broadcast.
        SharedPreferences settings = getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /*
     * Reads the last status stored by the service; UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context
                .getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
        // Only saveStatus writes this key, and always as an enum name, so valueOf maps the value
        // back to a constant.
        if (settings == null || !settings.contains(STATUS_KEY)) return status;
        return PlaylistStatus.valueOf(settings
                .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These helpers read the stored status rather than a service field, so any component can call
     * them with just a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that starts this service to load the given playlist file
     * without an age limit. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly. The file name is stored as given, so a null or
        // empty one fails later in onHandleIntent with ERROR_LOADING.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551481_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ACTION_ERROR with the current status name, so callers set the error status first. The
     * file name and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static so the static initialisers above can call it before any instance exists.
     */
    public static String getPrefix() {
        return "com.example.charlieputhsongs.Audio551481.PlaylistManager.";
    }

}
