/*
 * A background service that loads a playlist from a file, expands the current playlist's template
 * into full tracks from resource arrays, and saves playlists, reporting each outcome through local
 * broadcasts. LOAD, EXPAND and SAVE requests run one at a time in onHandleIntent on the
 * IntentService worker thread. CANCEL is acted on in onStartCommand on the main thread, so it can
 * flag the loader and builder while a job is running. All three operations share the static
 * current playlist, so EXPAND and SAVE act on what an earlier LOAD or EXPAND stored. Every state
 * change goes both into the volatile status field and into shared preferences, and the static
 * helpers read it back from there for other components.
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

/**
 * Loads, expands and saves playlists in the background and reports the result
 * through local broadcasts.
 */
public class Audio551487_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; holds whichever loader ran last, for a load or a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND; it stays assigned after the build, so later cancel checks still see it.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static so the loaded or expanded playlist outlives this instance, which an IntentService
     * stops once its queue is empty; the next LOAD, EXPAND or SAVE starts from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL request and never reset on this instance; it is checked after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Last known state, and also the STATUS extra that broadcastError sends, so every path assigns
     * it before broadcasting.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcastManager;

    public Audio551487_PlaylistManager() {
        super("Audio551487_PlaylistManager");
        // Starts non-null so onDestroy and broadcastError can read it before any request has run.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any queued intent reaches onHandleIntent, because every broadcast
        // in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is reused for saves, so the status, not the loader alone, tells whether
        // the running job is a save.
        if (!PlaylistStatus.SAVING.equals(status)) {
            // a save in progress is left to finish
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // A pending or running expand is cancelled whatever the status is.
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        // Called last, after the cancel flags are set, so the worker still sees them when the
        // IntentService shuts down its looper.
        super.onDestroy();
    }

    /**
     *
     * @param intent The Intent supplied to {@link android.content.Context#startService(android.content.Intent)},
     *               as given.  This may be null if the service is being restarted after
     *               its process has gone away, and it had previously returned anything
     *               except {@link #START_STICKY_COMPATIBILITY}.
     * @param flags Additional data about this start request.  Currently either
     *              0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     *                start.  Use with {@link #stopSelfResult(int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, while onHandleIntent would only see CANCEL after the current job finished.
            if ("com.example.charlieputhsongs.Audio551487.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel any in progress load, save or expand.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // Stops the service once the flags are set; the worker checks the flags when its
                // current step returns.
                stopSelf();
            }
        }
        // Still passed to the superclass, which queues the intent, so CANCEL also reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /***
     * Try and load the playlist.  If successful, broadcast PLAYLIST_LOADED event.  If failed, then
     * broadcast PLAYLIST_NOT_LOADED event.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.charlieputhsongs.Audio551487.PlaylistManager.action.LOAD".equals(action)) {
                status = PlaylistStatus.LOADING;
                persistStatus("STATUS", PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.charlieputhsongs.PlaylistManager.extra.FILENAME");
                // Defaults to one day; createLoadIntent passes 0, which turns the age check off in
                // loadPlaylist.
                final long maxStale = intent.getLongExtra("com.example.charlieputhsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING and no FILENAME
                // extra, because broadcastError skips a null name.
                if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    persistStatus("STATUS", PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxStale);
                    // Checked after the load returns, because a CANCEL can arrive while it runs; a
                    // builder cancelled by an earlier expand also counts here.
                    if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        persistStatus("STATUS", PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result here means the file was stale, not found or unreadable, and
                    // status holds which one.
                    if (playlist != null) {
                        Audio551487_PlaylistManager.currentPlaylist = playlist;
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.example.charlieputhsongs.Audio551487.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        // Tell listeners that the playlist could not be loaded.
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.example.charlieputhsongs.Audio551487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Listeners learn the reason from this extra, for example STALE when the
                        // file is older than the maximum age.
                        localIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if ("com.example.charlieputhsongs.Audio551487.PlaylistManager.action.EXPAND".equals(action)) {
                status = PlaylistStatus.EXPANDING;
                persistStatus("STATUS", PlaylistStatus.EXPANDING);
                // Copied into a local so the checks and the builder all use one template even if
                // the static field is replaced meanwhile.
                Playlist template = currentPlaylist;
                if (template == null) {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    persistStatus("STATUS", PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = template.id;
                Playlist playlist = null;

                Resources resources = null;
                // All four resource ids must be supplied; a missing one defaults to 0, and
                // getStringArray cannot resolve that id.
                int filesResId = intent.getIntExtra("com.example.charlieputhsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =  intent.getIntExtra("com.example.charlieputhsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.example.charlieputhsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.charlieputhsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.example.charlieputhsongs.PlaylistManager.extra.FILENAME");
                // True only when the flag is set and the filename is not empty; a null filename
                // still passes here and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.charlieputhsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Cancellation is checked before the resource arrays are read, so a cancelled
                // expand reads no resources.
                if(cancelled) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    persistStatus("STATUS", PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else {
                    if (template != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder takes only id and name; the remaining metadata is copied
                            // from the template below.
                            builder = new Playlist.PlaylistBuilder(template.id, template.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.title = template.title;
                                builder.author = template.author;
                                builder.description = template.description;
                                builder.artwork = template.artwork;
                                // The four arrays are passed together, so each track is built from
                                // the entries at the same index.
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Catches a cancel that arrived from the main thread while the tracks were being
                // added or built.
                if(builder != null && builder.isCancelled()) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    persistStatus("STATUS", PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(playlist != null) {
                    status = PlaylistStatus.EXPANDED;
                    persistStatus("STATUS", PlaylistStatus.EXPANDED);
                    // AudioService is told before the static playlist is replaced and before
                    // listeners hear of the result.
                    AudioService.onPlaylistExpanded(playlist);

                    Audio551487_PlaylistManager.currentPlaylist = playlist;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.example.charlieputhsongs.Audio551487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(localIntent);

                    // The save runs on the same worker thread and moves status on to SAVED or
                    // ERROR_SAVING, replacing EXPANDED.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    persistStatus("STATUS", PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.example.charlieputhsongs.Audio551487.PlaylistManager.action.SAVE".equals(action)) {
                status = PlaylistStatus.SAVING;
                persistStatus("STATUS", PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio551487_PlaylistManager.currentPlaylist, intent.getStringExtra("com.example.charlieputhsongs.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.charlieputhsongs.Audio551487.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads fully and is fresh enough; every other outcome
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxStale) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // With maxStale of one day (86,400,000 ms) and a timestamp two hours old, age
                    // is 7,200,000 and the playlist is FRESH; a timestamp ahead of now makes age
                    // negative and counts as STALE; maxStale of 0 or less accepts any age.
                    if (maxStale <= 0 || (age >= 0 && age <= maxStale)) {
                        playlist = loader.toPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        persistStatus("STATUS", PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                        persistStatus("STATUS", PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    persistStatus("STATUS", PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                status = PlaylistStatus.NOT_FOUND;
                persistStatus("STATUS", PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                persistStatus("STATUS", PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before writing anything, and reports
     * every outcome with a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            persistStatus("STATUS", PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            status = PlaylistStatus.SAVING;
            persistStatus("STATUS", PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving during the write targets this save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                status = PlaylistStatus.SAVED;
                persistStatus("STATUS", PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_SAVING;
                persistStatus("STATUS", PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * save the given status to the shared preferences under the given key.
     */
    private void persistStatus(String name, PlaylistStatus status) {
        // The same preferences file that getStatus reads, so other components see the state this
        // service last wrote.
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.charlieputhsongs.Audio551487.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the STATUS key has never been written; otherwise it maps the stored
     * name back through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.charlieputhsongs.Audio551487.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, not the instance field, so it works from any component without
        // a reference to this service.
        return PlaylistStatus.EXPANDING.equals(getStatus(contextWrapper));
    }

    /**
     * True while a load or an expand is the last stored state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * True while a save or an expand is the last stored state.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * Passes a maximum age of 0, so a load started through this intent accepts the file however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.example.charlieputhsongs.Audio551487.PlaylistManager.action.LOAD", null, context, Audio551487_PlaylistManager.class);
        loadIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /***
     * Send local broadcast to signify that the playlist has been written to storage.
     */
    private void broadcastSaved(String filename) {
        // Sent only after loader.save returned without an IOException.
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.charlieputhsongs.Audio551487.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /***
     * Send local broadcast to report a failed or cancelled operation with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        // Takes the STATUS extra from the status field, so callers set it first; FILENAME and
        // PLAYLIST_ID are added only when non-null.
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.charlieputhsongs.Audio551487.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.example.charlieputhsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Prefix shared by every action and broadcast name used above, which receivers can use to
     * build their filters; the extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.example.charlieputhsongs.Audio551487.PlaylistManager.";
    }
}
