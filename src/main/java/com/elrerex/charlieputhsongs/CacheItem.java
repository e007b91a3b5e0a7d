package com.elrerex.charlieputhsongs;

/**
 * One entry of the audio cache index: a track's URL, the file it is downloaded to, whether the
 * download landed, and the state and progress of its download.
 */
public class CacheItem {
  enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  final String url;
  String filePath = "";
  boolean downloaded;
  CacheItemState state = CacheItemState.READY;
  int progress;

  CacheItem(String url) {
    this.url = url;
  }

  static CacheItem empty() {
    return new CacheItem("");
  }
}
