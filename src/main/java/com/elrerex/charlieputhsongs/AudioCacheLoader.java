/*
 * Loads a saved cache index in the background and reports the outcome by local broadcast.
 * onHandleIntent takes the file name, calls read, and hands the map to AudioCacheService only when
 * reading succeeds; the reply action's suffix depends on which exception, if any, was thrown. read
 * parses the JSON array that AudioCacheSaver.write produces, with one object per item holding url,
 * path and downloaded.
 */
package com.elrerex.charlieputhsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elrerex.charlieputhsongs.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file FILENAME of the app and registers it with
 * AudioCacheService.registerCacheMap. Answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
  private static final String EXTRA = "com.exampledev.charlieputhsongs.extra.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra(EXTRA + "FILENAME");
    String result = "LOADED";
    try {
      // registerCacheMap is reached only if read returns, so a missing or unreadable file leaves
      // the registered index as it was.
      AudioCacheService.registerCacheMap(filename, read(this, filename));
    } catch (FileNotFoundException e) {
      // FileNotFoundException is an IOException, so this catch must stay ahead of the next one;
      // that is what reports a missing file apart from a corrupt one.
      result = "FILE_NOT_FOUND";
    } catch (IOException | JSONException e) {
      result = "ERROR";
    }
    // The request's MERGE_AND_DELETE flag is passed back unchanged, false when absent.
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.exampledev.charlieputhsongs.AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename)
            .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
  }

  /** Reads an index that AudioCacheSaver wrote. */
  static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
    final JSONArray items;
    try (InputStream in = context.openFileInput(filename)) {
      items = new JSONArray(Playlist.readText(in));
    }
    // The new map has the default size and no delete listener or status listener, so loading
    // notifies nobody.
    final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    // Items go in file order, and the map is access ordered, so the first entries in the file
    // become the least recently used.
    for (int i = 0; i < items.length(); i++) {
      final JSONObject item = items.getJSONObject(i);
      final String url = item.getString("url");
      map.setFilePath(url, item.getString("path"));
      if (item.getBoolean("downloaded")) {
        // setDownloaded(true) runs evict: with a default size of 2 and three downloaded entries in
        // the file, the third call evicts the first entry, deletes its file and sets it READY.
        map.setDownloaded(url, true);
        map.setState(url, CacheItemState.DOWNLOADED);
      }
    }
    return map;
  }
}
