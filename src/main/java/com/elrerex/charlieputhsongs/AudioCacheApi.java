/*
 * Declares the calls a screen can make on the bound cache service: choosing which index file is
 * active, asking about an item by URI, updating its flag, progress and state, and starting
 * downloads. AudioScreen uses selectCache, isInCache and getFilePath.
 */
package com.elrerex.charlieputhsongs;

import android.app.PendingIntent;

import com.elrerex.charlieputhsongs.CacheItem.CacheItemState;

/** What the clients bound to AudioCacheService call through its ServiceBinder. */
public interface AudioCacheApi {
  void selectCache(String filename);

  CacheItem getCacheItem(String uri);

  boolean hasItem(String uri);

  boolean isInCache(String uri);

  String getFilePath(String uri);

  String getTempPath(String uri);

  String getCacheDirectory();

  void setItemFlag(String uri, boolean flag);

  void setItemProgress(String uri, int progress);

  void setItemState(String uri, CacheItemState state);

  void setItemProgressState(String uri, int progress, CacheItemState state);

  boolean download(String uri);

  boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
