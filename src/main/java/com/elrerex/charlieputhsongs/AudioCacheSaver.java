package com.elrerex.charlieputhsongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * file of that name. Answers SAVED, CANCELLED when no index is registered under the name any
 * longer, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  private static final String EXTRA_FILENAME = "com.exampledev.charlieputhsongs.extra.FILENAME";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    showForeground(this);
  }

  /** Started with startForegroundService, the service must show a notification at once. */
  static void showForeground(Service service) {
    service.startForeground(R.id.audio_cache_notification,
        new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String result = "CANCELLED";
    if (map != null) {
      try {
        write(this, filename, map);
        result = "SAVED";
      } catch (IOException | JSONException e) {
        result = "ERROR";
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.exampledev.charlieputhsongs.AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
  }

  /** Writes each item's URL, file path and downloaded flag, as JSON. */
  static void write(Context context, String filename, AudioCacheMap map)
      throws IOException, JSONException {
    final JSONArray items = new JSONArray();
    synchronized (map) {
      for (CacheItem item : map.items.values())
        items.put(new JSONObject().put("url", item.url).put("path", item.filePath)
            .put("downloaded", item.downloaded));
    }
    try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
      out.write(items.toString().getBytes(StandardCharsets.UTF_8));
    }
  }
}
