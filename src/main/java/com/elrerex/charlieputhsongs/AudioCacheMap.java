package com.elrerex.charlieputhsongs;

import android.content.Context;

import com.elrerex.charlieputhsongs.CacheItem.CacheItemState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem a URL, kept in least recently used order. Past maxSize
 * downloaded items, the least recently used ones are evicted: their files are deleted and each
 * is reported through the CacheDeleteListener.
 */
public class AudioCacheMap {
  interface CacheDeleteListener {
    void onFileDeleted(String url, String path, boolean success);
  }

  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
  /** Added to an item's file path for the file that a download writes before it lands. */
  static final String TEMP_SUFFIX = ".part";
  private static File directory;

  public StatusListener statusListener;
  public CacheDeleteListener deleteListener;
  private final int maxSize;
  /** Access ordered; the saver reads it while holding the map's lock. */
  final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  /** Sets the app's folder for downloaded audio. */
  static void init(Context context) {
    directory = new File(context.getFilesDir(), "audio");
  }

  String getDirectory() {
    return directory.getPath();
  }

  private CacheItem item(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem(url);
      items.put(url, item);
    }
    return item;
  }

  synchronized boolean hasItem(String url) {
    return items.containsKey(url);
  }

  synchronized CacheItem getItem(String url) {
    final CacheItem item = items.get(url);
    return item != null ? item : CacheItem.empty();
  }

  synchronized CacheItemState getState(String url) {
    return getItem(url).state;
  }

  synchronized void setState(String url, CacheItemState state) {
    item(url).state = state;
    if (statusListener != null)
      statusListener.onStatusChange(url, state);
  }

  synchronized boolean isDownloaded(String url) {
    return getItem(url).downloaded;
  }

  synchronized void setDownloaded(String url, boolean downloaded) {
    item(url).downloaded = downloaded;
    if (downloaded)
      evict();
  }

  synchronized String getFilePath(String url) {
    return getItem(url).filePath;
  }

  synchronized void setFilePath(String url, String path) {
    item(url).filePath = path;
  }

  /** A file in the cache folder, named after the URL's last segment with its hash before it. */
  String createFilePath(String url) {
    final String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(directory, Integer.toHexString(url.hashCode()) + "_" + name).getPath();
  }

  synchronized String getTempPath(String url) {
    final String path = getFilePath(url);
    return path.length() > 0 ? path + TEMP_SUFFIX : "";
  }

  synchronized void setProgress(String url, int progress) {
    item(url).progress = progress;
  }

  synchronized void setProgressState(String url, int progress, CacheItemState state) {
    setProgress(url, progress);
    setState(url, state);
  }

  /** Takes the other map's items that this one lacks or holds undownloaded. */
  synchronized void merge(AudioCacheMap other) {
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        final CacheItem mine = items.get(entry.getKey());
        if (mine == null || (!mine.downloaded && entry.getValue().downloaded))
          items.put(entry.getKey(), entry.getValue());
      }
    }
    evict();
  }

  private void evict() {
    int downloaded = 0;
    for (CacheItem item : items.values())
      if (item.downloaded)
        downloaded++;
    for (CacheItem item : items.values().toArray(new CacheItem[0])) {
      if (downloaded <= maxSize)
        break;
      if (item.downloaded) {
        downloaded--;
        item.downloaded = false;
        final boolean deleted = new File(item.filePath).delete();
        setState(item.url, CacheItemState.READY);
        if (deleteListener != null)
          deleteListener.onFileDeleted(item.url, item.filePath, deleted);
      }
    }
  }
}
