/*
 * Keeps an index of downloaded audio files in an AudioCacheMap, downloads new files, and saves,
 * loads or merges that index through separate helper services, announcing each change as a local
 * broadcast. Requests arrive either as start-command actions or as direct calls from bound
 * clients. Results come back as local broadcasts from the downloader, saver, loader and updater
 * services, and four receivers registered in onCreate turn them into map updates and outgoing
 * broadcasts. A static registry keyed by file name holds maps between a request and its result.
 * Pending-save and pending-load names stop duplicate requests, and a count of active downloads
 * keeps the service in the foreground until the last download ends.
 */
package com.elrerex.charlieputhsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elrerex.charlieputhsongs.AudioCacheMap.CacheDeleteListener;
import com.elrerex.charlieputhsongs.CacheItem.CacheItemState;
import com.elrerex.charlieputhsongs.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so that bound clients can call the public methods directly. onBind
 * wraps this instance in a ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  LocalBroadcastManager localBroadcastManager;
  /**
   * Created lazily by registerCacheMap as a ConcurrentHashMap and null until the first
   * registration, so getCacheMap checks for null. Being static, it is shared by every instance of
   * the service and outlives any one of them.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Receives each map status change after the broadcast has been sent. When it is null, only the
   * broadcast goes out.
   */
  private StatusListener statusListener;
  /**
   * URLs with a download in flight. The set is created by the first markActive and reset to null
   * when removeActiveUrl empties it, so every reader checks for null first.
   */
  private Set<String> activeUrls;
  /**
   * Raised by showDownloadNotification and lowered by finishActiveDownload. When it falls to zero,
   * the foreground notification is removed.
   */
  private int activeDownloads;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the save in flight, with "" meaning none. Saver results for any other name are
   * ignored.
   */
  private String pendingSaveFile;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the load in flight, with "" meaning none. Loader results for other names are ignored
   * unless they are merge loads or name the current cache.
   */
  private String pendingLoadFile;
  /**
   * Name under which the active map is saved and loaded. Downloads and cancels are tagged with it,
   * which lets FileDownloaderReceiver tell this cache's broadcasts from those of another cache
   * file.
   */
  private String currentCacheName = "";
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Compared with lastSavedTime by hasUnsavedChanges. Status changes, loads and merges all move it
   * forward.
   */
  private long lastChangeTime;
  /**
   * Set only when the saver reports SAVED for pendingSaveFile. A cancelled or failed save leaves
   * the changes counted as unsaved.
   */
  private long lastSavedTime;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Name of a load to start once the pending save ends. It is cleared whenever that load is
   * actually started.
   */
  private String queuedLoadFile = "";
  /**
   * Given to every map this service makes current. It turns the map's own file deletions into
   * DELETED broadcasts, or ERROR broadcasts when a deletion fails.
   */
  private CacheDeleteListener deleteListener = new CacheDeleteListener() {
    @Override
    public void onFileDeleted(String sourceUrl, String deleteFile, boolean success) {
      if (success)
        broadcastDeleted(sourceUrl, deleteFile);
      else
        broadcastErrorMessage(sourceUrl, getString(R.string.unable_to_delete_file, deleteFile));
    }
  };
  /**
   * Built when the object is constructed, before onCreate runs, so it has no status listener until
   * onCreate attaches one.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Both helpers receive the service context before any map is used or any connection check is
    // made.
    AudioCacheMap.init(this);
    ConnectionChecker.init(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O onward. The id "audio_cache" must match the
    // one used in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channel ID and description
      final NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      // Low importance with no badge, lights, vibration or lock-screen content keeps the download
      // progress notification quiet.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces a missing map or the shared EMPTY_MAP, so later calls always work on a map of this
    // service's own.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    // From here on, every state change in the map updates lastChangeTime and is broadcast.
    cacheMap.statusListener = mapStatusListener;
    // Each receiver is registered at most once per instance. onDestroy unregisters it and sets the
    // field back to null.
    if (downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.exampledev.charlieputhsongs.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.exampledev.charlieputhsongs.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.exampledev.charlieputhsongs.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.exampledev.charlieputhsongs.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.exampledev.charlieputhsongs.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.exampledev.charlieputhsongs.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.exampledev.charlieputhsongs.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.exampledev.charlieputhsongs.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      // Starts with no save in flight, so no stale name can match a saver result.
      pendingSaveFile = "";
    }
    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.exampledev.charlieputhsongs.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.exampledev.charlieputhsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.exampledev.charlieputhsongs.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.exampledev.charlieputhsongs.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      pendingLoadFile = "";
    }
    if (updaterReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.exampledev.charlieputhsongs.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.exampledev.charlieputhsongs.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.exampledev.charlieputhsongs.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  /**
   * Handles broadcasts from the downloader. A broadcast counts only if it carries the current
   * cache name or its URL is already in the current map. A DOWNLOADED broadcast for another cache
   * file is also handed on to the updater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String cacheFileName = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.AUDIO_CACHE_FILENAME");
      // True only when the download was tagged with the name that is current now. A download
      // started under another cache name fails this test even if its URL is in the map.
      boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentCacheName);
      // This test is separate from the else-if chain below. Because the actions differ, a
      // DOWNLOADING broadcast falls through that chain without matching anything.
      if ("com.exampledev.charlieputhsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
          final String toPath = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.TO_PATH");
          // Setting the state broadcasts a status change through mapStatusListener. markActive
          // then makes sure later DOWNLOADED, CANCELLED or ERROR broadcasts lower the download
          // count.
          cacheMap.setState(fromUri, CacheItemState.DOWNLOADING);
          markActive(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      if ("com.exampledev.charlieputhsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(fromUri)) {
            final String toPath = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.TO_PATH");
            // Marks the item as downloaded before changing its state, so listeners reacting to the
            // DOWNLOADED state already see the flag set.
            cacheMap.setDownloaded(fromUri, true);
            cacheMap.setState(fromUri, CacheItemState.DOWNLOADED);
            // The pending intent is the one passed to startDownload. A cancelled pending intent is
            // ignored so the bookkeeping below still runs.
            if (intent.getBooleanExtra("com.exampledev.charlieputhsongs.extra.AUTOPLAY", false)) {
              final PendingIntent autoplayIntent = intent
                  .getParcelableExtra("com.exampledev.charlieputhsongs.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null)
                try {
                  autoplayIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                  // ignore
                }
            }
            // Read before removeActiveUrl, because the removal would make isActive return false.
            boolean active = isCurrent || isActive(fromUri);
            removeActiveUrl(fromUri);
            broadcastDownloaded(fromUri, toPath);
            // Only downloads counted as active lower the count, so unrelated broadcasts cannot end
            // the foreground state early.
            if (active)
              finishActiveDownload();
          }
          // A download tagged with another cache file is passed to the updater with that file's
          // name, even when its URL also exists in the current map.
          if (!isCurrent) {
            final String toPath = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.TO_PATH");
            startSetDownloaded(cacheFileName, fromUri, toPath, intent);
          }
        }
      } else if ("com.exampledev.charlieputhsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
          final long progressBytes = intent.getLongExtra("com.exampledev.charlieputhsongs.extra.PROGRESS_BYTES", 0L);
          final long totalBytes = intent.getLongExtra("com.exampledev.charlieputhsongs.extra.TOTAL_BYTES", 0L);
          final String toPath = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.TO_PATH");
          // Shows only the last path segment, for example "song.mp3" for "/x/cache/song.mp3".
          final String fileName = toPath != null ? getFileName(toPath) : "";
          final NotificationCompat.Builder builder = getNotificationBuilder();
          final Notification notification = builder.setContentText(fileName)
              .setProgress((int) totalBytes, (int) progressBytes, false).build();
          // Uses the same id as startForeground, so each update replaces the foreground
          // notification instead of adding a new one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.exampledev.charlieputhsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
          // The state is recorded for any matching URL, but the count is lowered only for current
          // or active downloads.
          cacheMap.setState(fromUri, CacheItemState.CANCELLED);
          if (isCurrent || isActive(fromUri)) {
            removeActiveUrl(fromUri);
            finishActiveDownload();
          }
        }
      } else if ("com.exampledev.charlieputhsongs.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
          cacheMap.setState(fromUri, CacheItemState.ERROR);
          final String errorMessage = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.ERROR_MESSAGE");
          // A downloader message is sent in the FILE extra of a plain ERROR broadcast. Without a
          // message, broadcastError sends an empty FILE.
          if (errorMessage != null && errorMessage.length() > 0) {
            final Intent errorIntent = new Intent();
            errorIntent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.exampledev.charlieputhsongs.extra.FILE", errorMessage);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else
            broadcastError();
          if (isCurrent || isActive(fromUri)) {
            removeActiveUrl(fromUri);
            finishActiveDownload();
          }
        }
      }
    }
  }

  /**
   * Handles results from the updater, which applies a download to a cache file other than the
   * current one; the KEY extra carries the URL. In all three cases an active key is removed and
   * the download count lowered.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.exampledev.charlieputhsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.PATH");
          if (intent.getBooleanExtra("com.exampledev.charlieputhsongs.extra.AUTOPLAY", false)) {
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev.charlieputhsongs.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
              try {
                autoplayIntent.send();
              } catch (final PendingIntent.CanceledException e) {
                // ignore
              }
          }
          // DOWNLOADED is broadcast either way. Only a key that was active also ends a counted
          // download.
          if (isActive(key)) {
            removeActiveUrl(key);
            broadcastDownloaded(key, path);
            finishActiveDownload();
          } else
            broadcastDownloaded(key, path);
        }
      } else if ("com.exampledev.charlieputhsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isActive(key)) {
            removeActiveUrl(key);
            finishActiveDownload();
          }
        }
      } else if ("com.exampledev.charlieputhsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isActive(key)) {
            removeActiveUrl(key);
            finishActiveDownload();
          }
        }
      }
    }
  }

  /**
   * Acts only on results for pendingSaveFile. Each outcome clears it and then starts
   * queuedLoadFile if one is set.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.exampledev.charlieputhsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FILENAME");
        if (fileName != null && (fileName.equals(pendingSaveFile))) {
          // Only a successful save moves lastSavedTime. A change made after this time makes
          // hasUnsavedChanges true again.
          lastSavedTime = System.currentTimeMillis();
          broadcastSaved(fileName);
          pendingSaveFile = "";
          if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
            startLoad(queuedLoadFile);
            queuedLoadFile = "";
          }
        }
      } else if ("com.exampledev.charlieputhsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FILENAME");
        if (fileName != null && (fileName.equals(pendingSaveFile))) {
          broadcastCancelled(fileName);
          pendingSaveFile = "";
          if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
            startLoad(queuedLoadFile);
            queuedLoadFile = "";
          }
        }
      } else if ("com.exampledev.charlieputhsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FILENAME");
        if (fileName != null && (fileName.equals(pendingSaveFile))) {
          broadcastError();
          pendingSaveFile = "";
          if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
            startLoad(queuedLoadFile);
            queuedLoadFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles results from the loader. A merge load is merged into the current map, a load of the
   * current name replaces the map, and any other pending load is only announced.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.exampledev.charlieputhsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          // Merge loads come from startMergeAndDelete and do not touch pendingLoadFile. If
          // mergeLoadedCache returns false, no LOADED broadcast is sent.
          if (intent.getBooleanExtra("com.exampledev.charlieputhsongs.extra.MERGE_AND_DELETE", false)) {
            if (mergeLoadedCache(fileName)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }

          } else if (fileName.equals(currentCacheName)) {
            // With merge set to true, the loaded map takes in the entries of the in-memory map and
            // then becomes current. For example, entries added while "a" was loading survive when
            // "a" finishes loading.
            switchCache(fileName, true);
            if (fileName.equals(queuedLoadFile))
              queuedLoadFile = "";
            // The merged result counts as changed, so the next conditional save writes it back.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            // Cleared even when the pending name was a different file, so that file's later result
            // is then ignored.
            pendingLoadFile = "";
          } else if (fileName.equals(pendingLoadFile)) {
            // Another index loaded on request stays registered under its name for selectCache.
            broadcastLoaded(fileName);
            pendingLoadFile = "";
          }
        }
      } else if ("com.exampledev.charlieputhsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FILENAME");
        if (fileName != null && (fileName.equals(pendingLoadFile))) {
          broadcastCancelled(fileName);
          pendingLoadFile = "";
        }
      } else if ("com.exampledev.charlieputhsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FILENAME");
        if (intent.getBooleanExtra("com.exampledev.charlieputhsongs.extra.MERGE_AND_DELETE", false)) {
          // Records the missing file so startMergeAndDelete will not ask for it again.
          // markNotFound ignores a null or empty name.
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && (fileName.equals(pendingLoadFile))) {
          broadcastError();
          pendingLoadFile = "";
        }
      } else if ("com.exampledev.charlieputhsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FILENAME");
        // Errors from merge loads are ignored and set no marker, so a later startMergeAndDelete
        // can try that file again.
        if (!intent.getBooleanExtra("com.exampledev.charlieputhsongs.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && (fileName.equals(pendingLoadFile))) {
            broadcastError();
            pendingLoadFile = "";
          }
        }
      }
    }
  }

  /**
   * START_NOT_STICKY means the system does not recreate the service with a null intent after
   * killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    if (action.equals("com.exampledev.charlieputhsongs.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("com.exampledev.charlieputhsongs.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FILENAME");
      // An empty name falls back to the current cache name. If both are empty, startSave ignores
      // the request.
      if ((filename == null || filename.length() == 0) && currentCacheName != null
          && currentCacheName.length() > 0)
        filename = currentCacheName;
      final boolean changeOnly = intent.getBooleanExtra("com.exampledev.charlieputhsongs.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
      // lastSavedTime.
      if (!changeOnly || hasUnsavedChanges())
        requestSave(filename);
    } else if (action.equals("com.exampledev.charlieputhsongs.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentCacheName != null
          && currentCacheName.length() > 0)
        filename = currentCacheName;
      // startLoad ignores an empty name and a name that is already loading.
      startLoad(filename);
    } else if (action.equals("com.exampledev.charlieputhsongs.AudioCache.action.SET_ITEM")) {
      // not handled
    } else if (action.equals("com.exampledev.charlieputhsongs.AudioCache.action.DOWNLOAD")) {
      final String fromUri = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.exampledev.charlieputhsongs.extra.OVERWRITE", false);
      final boolean autoPlay = intent.getBooleanExtra("com.exampledev.charlieputhsongs.extra.AUTOPLAY", false);
      PendingIntent pendingAutoplay = intent.getParcelableExtra("com.exampledev.charlieputhsongs.extra.AUTOPLAY_INTENT");
      startDownload(fromUri, overwrite, autoPlay, pendingAutoplay);
    } else if (action.equals("com.exampledev.charlieputhsongs.AudioCache.action.DELETE")) {
      final String fromUri = intent.getStringExtra("com.exampledev.charlieputhsongs.extra.FROM_URI");
      deleteCached(fromUri);
    }
    return START_NOT_STICKY;
  }

  /**
   * Every started download adds one to the count. startForeground is called again with the same
   * id, which just updates the notification.
   */
  private void showDownloadNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Saves the current map under the current name. Nothing is saved when that name is empty,
   * because startSave ignores it.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSave(currentCacheName, cacheMap);
    }
  }

  private void requestSave(String fileName) {
    startSave(fileName, cacheMap);
  }

  /**
   * The saver intent carries only the file name, so the map is first placed in the static registry
   * under that name.
   */
  private void startSave(String fileName, AudioCacheMap saveMap) {
    if (fileName != null && fileName.length() > 0 && saveMap != null) {
      // A second request for the name already in flight is dropped. A request for another name
      // replaces pendingSaveFile, so the first save's result is then ignored.
      if (!fileName.equals(pendingSaveFile)) {
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, saveMap);
        intent.putExtra("com.exampledev.charlieputhsongs.extra.FILENAME", fileName);
        pendingSaveFile = fileName;
        // On Android O and later a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Follows the same rule as startSave, with one load tracked by name. Starting a load also clears
   * queuedLoadFile when it names the same file.
   */
  final void startLoad(String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(pendingLoadFile)) {
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.exampledev.charlieputhsongs.extra.FILENAME", filename);
        pendingLoadFile = filename;
        startService(intent);
        if (filename.equals(queuedLoadFile))
          queuedLoadFile = "";
      }
    }
  }

  /**
   * A null map removes the entry and an empty name changes nothing. Replacing an entry drops the
   * previous map from the registry.
   */
  public static void registerCacheMap(String filename, AudioCacheMap newMap) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();
      if (newMap != null)
        cacheMaps.put(filename, newMap);
      else
        cacheMaps.remove(filename);
    }
  }

  /**
   * Returns null for an empty name, an empty registry or an unknown name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    AudioCacheMap foundMap = null;
    if (filename != null && filename.length() > 0)
      if (cacheMaps != null)
        foundMap = cacheMaps.get(filename);
    return foundMap;
  }

  /**
   * Skips the current cache name and any name marked not found. Otherwise it starts a load flagged
   * MERGE_AND_DELETE, whose result AudioCacheLoaderReceiver passes to mergeLoadedCache.
   */
  public final void startMergeAndDelete(String filename) {
    if (filename.length() > 0) {
      if (!isNotFound(this, filename)) {
        if (!filename.equals(currentCacheName)) {
          final Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.exampledev.charlieputhsongs.extra.FILENAME", filename);
          intent.putExtra("com.exampledev.charlieputhsongs.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }

  /**
   * Each map this service makes current reports through this listener, which stamps the change
   * time and broadcasts before calling statusListener.
   */
  private StatusListener mapStatusListener = new StatusListener() {
    @Override
    public void onStatusChange(String fromUri, CacheItemState state) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(fromUri, state);
      if (statusListener != null)
        statusListener.onStatusChange(fromUri, state);
    }
  };

  /**
   * Registers the active map under its name and requests a save, so it can be found again after
   * selectCache switches away.
   */
  private void saveCurrent() {
    registerCacheMap(currentCacheName, cacheMap);
    requestSave(currentCacheName);
  }

  /**
   * When no map is registered under the name, a fresh empty map becomes current at once and a load
   * is started. When LOADED arrives for this name, the loader receiver calls switchCache again,
   * which now finds a registered map.
   */
  private void switchCache(String filename, boolean merge) {
    final AudioCacheMap newCacheMap = getCacheMap(filename);
    if (newCacheMap == null) {
      // create new cache map for file name
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      cacheMap.statusListener = mapStatusListener;
      registerCacheMap(filename, cacheMap);
      startLoad(filename);
    } else {
      // Listeners are attached again because a map taken from the registry may have had them
      // cleared by onDestroy, or never had them set.
      newCacheMap.deleteListener = deleteListener;
      newCacheMap.statusListener = mapStatusListener;
      // The incoming map takes in the map being replaced. The merge is skipped when both are the
      // same object, as after a load of a freshly registered map.
      if (merge && cacheMap != null)
        if (newCacheMap != cacheMap)
          newCacheMap.merge(cacheMap);
      cacheMap = newCacheMap;
    }
    // The name changes only after cacheMap has been switched, so both fields again refer to the
    // same cache.
    currentCacheName = filename;
  }

  /**
   * An equal name does nothing. With no current name, the target map takes in the unnamed map's
   * entries. For example, three items added before any cache was named carry over into "b".
   * Otherwise the current map is saved first and the switch happens without a merge.
   */
  public final void selectCache(String filename) {
    if (filename.length() > 0) {
      if (cacheMap != null) {
        if (filename.equals(currentCacheName)) {
          return;
        }
        if (currentCacheName == null || currentCacheName.length() <= 0) {
          switchCache(filename, true);
          return;
        }
        saveCurrent();
      }
      switchCache(filename, false);
    }
  }

  private boolean hasUnsavedChanges() {
    // Strictly greater, so a change stamped in the same millisecond as a save counts as saved.
    return lastChangeTime > lastSavedTime;
  }

  private void markActive(String fromUri) {
    if (activeUrls == null)
      activeUrls = new ArraySet<>();
    activeUrls.add(fromUri);
  }

  final boolean isActive(String fromUri) {
    return (activeUrls != null && fromUri != null && activeUrls.contains(fromUri));
  }

  /**
   * A plain download with no overwrite and no autoplay.
   */
  public final boolean download(String uri) {
    return startDownload(uri, false, false, null);
  }

  /**
   * A single builder is reused. Progress updates set its text and bar, and startDownload clears
   * the text before each new foreground notification.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null)
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
          .setOngoing(true).setShowWhen(false);
    return notificationBuilder;
  }

  /**
   * Returns true when the URL is already active, already on disk, or a download was started.
   * Returns false for a null or empty URI, a null map, or no connection. Only a download that is
   * started raises the foreground notification and adds one to activeDownloads.
   */
  public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
      final PendingIntent autoplayIntent) {
    // check to see if currently downloading
    if (isActive(uri))
      return true;

    // If this check fails, for example because the map is null after onDestroy, the method returns
    // false without starting anything.
    if (cacheMap != null && uri != null && uri.length() > 0) {
      // Unless overwrite is set, a file still on disk is reported as READY and ALREADY_IN_CACHE
      // with no download. If the file is missing, the code falls through to a new download.
      if (!overwrite && cacheMap.isDownloaded(uri)) {
        final String existingPath = cacheMap.getFilePath(uri);
        // check to see if that local file is still there
        if (new File(existingPath).exists()) {
          cacheMap.setState(uri, CacheItemState.READY);
          broadcastAlreadyInCache(uri, existingPath);
          return true;
        }
      }

      // With no connection, the method returns false and leaves the map unchanged.
      if (ConnectionChecker.isConnected()) {
        // not already downloading, start a download
        cacheMap.setState(uri, CacheItemState.QUEUED);
        // ensure local folder is present
        new File(cacheMap.getDirectory()).mkdirs();
        // generate a destination path
        final String toPath = cacheMap.createFilePath(uri);
        // The destination is stored in the map before the download starts, so getFilePath already
        // returns it while the download runs.
        cacheMap.setFilePath(uri, toPath);
        final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.exampledev.charlieputhsongs.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.exampledev.charlieputhsongs.extra.TO_PATH", cacheMap.getFilePath(uri));
        downloadIntent.putExtra("com.exampledev.charlieputhsongs.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.exampledev.charlieputhsongs.extra.AUTOPLAY", autoplay);
        // This tag is how FileDownloaderReceiver decides whether later broadcasts belong to the
        // current cache.
        downloadIntent.putExtra("com.exampledev.charlieputhsongs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        downloadIntent.putExtra("com.exampledev.charlieputhsongs.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          downloadIntent.putExtra("com.exampledev.charlieputhsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.exampledev.charlieputhsongs.extra.OVERWRITE", false);
        // Passed to the downloader as the list of MIME types it should not accept.
        final ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.exampledev.charlieputhsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        final NotificationCompat.Builder builder = getNotificationBuilder();
        final Notification notification = builder.setContentText("").build();
        // The notification is shown and counted before the downloader starts, so its first result
        // can already lower the count.
        showDownloadNotification(notification);
        startService(downloadIntent);
        // Marked active after starting, which lets a later call for the same URL return true at
        // the top of this method.
        markActive(uri);
        return true;
      }
    }
    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The map is not changed here; the downloader's
   * CANCELLED broadcast does the bookkeeping.
   */
  public final void cancelDownload(String uri) {
    if (cacheMap != null && uri != null && uri.length() > 0) {
      final CacheItemState state = cacheMap.getState(uri);
      if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING) {
        final Intent intent = new Intent("com.exampledev.charlieputhsongs.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.exampledev.charlieputhsongs.extra.FROM_URI", uri);
        intent.putExtra("com.exampledev.charlieputhsongs.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.exampledev.charlieputhsongs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        startService(intent);
      }
    }
  }

  public final boolean deleteCached(final String uri) {
    // check to see if currently downloaded
    if (cacheMap != null && uri != null && uri.length() > 0) {
      // The method returns true for a downloaded URI, even when the path is empty or the delete is
      // still running.
      if (cacheMap.isDownloaded(uri)) {
        final String path = cacheMap.getFilePath(uri);
        if (path != null && path.length() > 0) {
          // An existing file is deleted in the background, and the callback updates the map and
          // broadcasts DELETED or ERROR. A file already missing is simply marked as not
          // downloaded, with no broadcast.
          if ((new File(path)).exists())
            new FileDeleteTask(new DeleteCallback() {
              @Override
              public void onDeleteComplete(boolean result) {
                if (result) {
                  cacheMap.setDownloaded(uri, false);
                  cacheMap.setState(uri, CacheItemState.READY);
                  broadcastDeleted(uri, path);
                } else
                  broadcastErrorMessage(uri,
                      getString(R.string.unable_to_delete_file, path));
              }
            }).execute(path);
          else {
            cacheMap.setDownloaded(uri, false);
            cacheMap.setState(uri, CacheItemState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * These accessors fall back to "", false, an empty item or no action when cacheMap is null, as
   * it is after onDestroy.
   */
  public final String getCacheDirectory() {
    return cacheMap != null ? cacheMap.getDirectory() : "";
  }

  public final CacheItem getCacheItem(final String uri) {
    return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
  }

  public final boolean hasItem(final String uri) {
    return cacheMap != null ? cacheMap.hasItem(uri) : false;
  }

  public final boolean isInCache(final String uri) {
    return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
  }

  public final void setItemFlag(final String uri, boolean flag) {
    if (cacheMap != null)
      cacheMap.setDownloaded(uri, flag);
  }

  public final void setItemProgress(final String uri, int progress) {
    if (cacheMap != null)
      cacheMap.setProgress(uri, progress);
  }

  public final void setItemState(final String uri, CacheItemState state) {
    if (cacheMap != null)
      cacheMap.setState(uri, state);
  }

  public final void setItemProgressState(final String uri, int progress, CacheItemState state) {
    if (cacheMap != null)
      cacheMap.setProgressState(uri, progress, state);
  }

  public final String getFilePath(final String uri) {
    return cacheMap != null ? cacheMap.getFilePath(uri) : "";
  }

  public final String getTempPath(final String uri) {
    return cacheMap != null ? cacheMap.getTempPath(uri) : "";
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder that wraps this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again later.
    return true;
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no late helper result can reach the map while it is
    // being saved and released.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveFile = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      pendingLoadFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // save any unsaved changes
    saveIfChanged();
    if (cacheMap != null) {
      // Listeners are detached because the map may stay in the static registry after this service
      // is gone.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Every outgoing broadcast is local and carries CATEGORY_DEFAULT. Download events use the
   * FROM_URI and TO_PATH extras, while save and load events use FILENAME.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FROM_URI", fromUri);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FROM_URI", fromUri);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastDownloading(String fromUri, String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FROM_URI", fromUri);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FROM_URI", key);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.TO_PATH", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage uses the same action, adds the
   * message and puts the URI in FILE.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String uri, String errorMessage) {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FILE", uri);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastStatusChange(String key, CacheItemState state) {
    final Intent intent = new Intent();
    intent.setAction("com.exampledev.charlieputhsongs.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The state is sent as its enum name, so receivers can turn it back with valueOf.
    intent.putExtra("com.exampledev.charlieputhsongs.extra.STATUS", state.name());
    intent.putExtra("com.exampledev.charlieputhsongs.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /** **************************************************************************
   *
   * Merge cache and delete support.
   *
   ***************************************************************************/

  private static void markNotFound(final Context context, String filename) {
    // Stores the flag under "notfound_" plus the name in this service's private preferences; for
    // example, "songs" is stored as "notfound_songs". apply writes it asynchronously.
    if (filename != null && filename.length() > 0) {
      final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns the stored flag, or false when the name is empty or no flag was saved.
   */
  private static boolean isNotFound(final Context context, String filename) {
    boolean found = false;
    if (filename != null && filename.length() > 0) {
      final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null)
        found = prefs.getBoolean("notfound_" + filename, false);
    }
    return found;
  }

  /**
   * The map loaded under the other name takes in the current map, becomes current and is
   * registered under the current name. Its file is then deleted and marked not found, and its
   * registry entry is removed. Returns false when the name is the current one or no map is
   * registered under it.
   */
  private boolean mergeLoadedCache(String mergeFileName) {
    boolean merged = false;
    if (mergeFileName != null && mergeFileName.length() > 0) {
      if (!mergeFileName.equals(currentCacheName)) {
        // loading and merging complete
        final AudioCacheMap mergeMap = getCacheMap(mergeFileName);
        if (mergeMap != null) {
          mergeMap.deleteListener = deleteListener;
          mergeMap.statusListener = mapStatusListener;
          if (mergeMap != cacheMap && cacheMap != null)
            mergeMap.merge(cacheMap);
          cacheMap = mergeMap;
          registerCacheMap(currentCacheName, cacheMap);
          // delete the merged file
          File file = getFileStreamPath(mergeFileName);
          final String deletePath = file.getAbsolutePath();
          if (file.exists())
            new FileDeleteTask(new DeleteCallback() {
              @Override
              public void onDeleteComplete(boolean result) {
                // result not needed
              }
            }).execute(deletePath);
          // The marker is set without waiting for the delete, so any later startMergeAndDelete for
          // this name does nothing.
          markNotFound(this, mergeFileName);
          // forget the merged map
          registerCacheMap(mergeFileName, null);
          merged = true;
        }
      }
    }
    return merged;
  }

  private void removeActiveUrl(String fromUri) {
    if (activeUrls != null) {
      activeUrls.remove(fromUri);
      // Resetting to null keeps the rule that an empty set is stored as null.
      if (activeUrls.isEmpty())
        activeUrls = null;
    }
  }

  /**
   * Two downloads give a count of 2. The first to finish leaves 1 and the service stays in the
   * foreground; the second reaches 0, saves any changes and removes the notification. The clamp
   * keeps extra decrements from leaving the count negative.
   */
  private void finishActiveDownload() {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      // save any outstanding changes we just got
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Hands a download that belongs to another cache file to {@link AudioCacheUpdater}.
   */
  private void startSetDownloaded(String cacheFileName, String url, String path,
      Intent intent) {
    // The update is dropped silently unless the cache name, URL and path are all non-empty.
    if (cacheFileName != null && !cacheFileName.isEmpty()) {
      if (url != null && !url.isEmpty()) {
        if (path != null && !path.isEmpty()) {
          final Intent updaterIntent = new Intent("com.exampledev.charlieputhsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
              getApplicationContext(), AudioCacheUpdater.class);
          // All downloader extras are copied first, and then the cache name, KEY and PATH are set
          // on top of them.
          if (intent != null)
            updaterIntent.putExtras(intent.getExtras());
          updaterIntent.putExtra("com.exampledev.charlieputhsongs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
          updaterIntent.putExtra("com.exampledev.charlieputhsongs.extra.KEY", url);
          updaterIntent.putExtra("com.exampledev.charlieputhsongs.extra.PATH", path);
          ContextCompat.startForegroundService(this, updaterIntent);
        }
      }
    }
  }

  private static String getFileName(String path) {
    if (path == null)
      return "";
    // Tries '/' first and then '\\'. For example, "a/b/song.mp3" gives "song.mp3", and a path with
    // no separator is returned whole.
    int index = path.lastIndexOf('/');
    if (index < 0)
      index = path.lastIndexOf('\\');
    if (index >= 0)
      path = path.substring(index + 1);
    return path;
  }

  static int getDefaultCacheSize() {
    // The size passed to every AudioCacheMap this service creates.
    return 1024;
  }

}
