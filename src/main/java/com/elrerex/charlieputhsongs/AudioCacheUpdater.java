/*
 * Records, in the background, that a URL's file is downloaded in a named cache index, and saves
 * that index. It uses the index AudioCacheService has registered under the name, else reads the
 * file with AudioCacheLoader.read, else starts empty; then it sets path, downloaded flag and
 * DOWNLOADED state and writes with AudioCacheSaver.write. A reply goes out for every
 * SET_DOWNLOADED request and carries KEY; only success adds PATH and the autoplay extras.
 */
package com.elrerex.charlieputhsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elrerex.charlieputhsongs.CacheItem.CacheItemState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download in a cache index other than the current one: it marks KEY
 * downloaded at PATH in the index AUDIO_CACHE_FILENAME (the registered one, else its file) and
 * saves that index. Answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA = "com.exampledev.charlieputhsongs.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The same foreground notification as the saver, needed when started with
    // startForegroundService.
    AudioCacheSaver.showForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is dropped with no reply broadcast.
    if (!"com.exampledev.charlieputhsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;
    final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra(EXTRA + "KEY");
    final String path = intent.getStringExtra(EXTRA + "PATH");
    // Built before the try so that both SAVED and ERROR carry KEY.
    final Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key);
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          map = AudioCacheLoader.read(this, filename);
        } catch (FileNotFoundException e) {
          // Only a missing file starts a fresh index; any other read error goes to ERROR and
          // nothing is written.
          map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
      }
      // The path is set first because setDownloaded may evict and evict deletes each evicted
      // item's filePath; touching the key here also makes it most recent, so older downloaded
      // items are evicted before it.
      map.setFilePath(key, path);
      map.setDownloaded(key, true);
      map.setState(key, CacheItemState.DOWNLOADED);
      // For a registered map this writes under the map's lock, the same lock every map setter
      // takes.
      AudioCacheSaver.write(this, filename, map);
      // AUTOPLAY defaults to false; the autoplay intent is passed on as given, possibly null.
      reply.setAction("com.exampledev.charlieputhsongs.AudioCacheUpdater.broadcast.SAVED")
          .putExtra(EXTRA + "PATH", path)
          .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
          .putExtra(EXTRA + "AUTOPLAY_INTENT", intent.<android.os.Parcelable>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    } catch (IOException | JSONException e) {
      reply.setAction("com.exampledev.charlieputhsongs.AudioCacheUpdater.broadcast.ERROR");
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
