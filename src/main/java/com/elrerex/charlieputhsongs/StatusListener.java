package com.elrerex.charlieputhsongs;

import com.elrerex.charlieputhsongs.CacheItem.CacheItemState;

/** Told by an AudioCacheMap of every change of an item's state. */
public interface StatusListener {
  void onStatusChange(String url, CacheItemState state);
}
