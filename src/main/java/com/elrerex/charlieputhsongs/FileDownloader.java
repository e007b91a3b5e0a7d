/*
 * Runs queued download requests one at a time on the IntentService worker, writing each to a temp
 * file and renaming it onto the target only once the whole body has arrived, so a partial file
 * never sits at the target path. Each step is announced by a local broadcast that carries the
 * request's URL, path and cache file name. Cancels are recorded on the main thread before they
 * queue, so the running download polls cancelTimes between reads and stops mid-transfer.
 */
package com.elrerex.charlieputhsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, through the temp path beside it, and reports each
 * step to AudioCacheService by local broadcast. CANCEL stops a download of the URL that was asked
 * for before it, running or queued.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "com.exampledev.charlieputhsongs.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.exampledev.charlieputhsongs.FileDownloader.broadcast.";
  private static final String EXTRA = "com.exampledev.charlieputhsongs.extra.";
  /** Bytes between two PROGRESS broadcasts. */
  private static final int PROGRESS_STEP = 64 * 1024;

  /** The time of the latest CANCEL for each URL. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Recorded here, on the main thread, so that the download running on the worker sees it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
          intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A cancel counts only if it is no older than the request: a request stamped 1000 is stopped by
   * a cancel at 1500, while a new request stamped 2000 for the same URL still runs. A request
   * without TIMESTAMP reads as 0, so any recorded cancel for its URL stops it.
   */
  private boolean isCancelled(String fromUri, long requested) {
    final Long cancelled = cancelTimes.get(fromUri);
    return cancelled != null && cancelled >= requested;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
      return;
    final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    final long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    final File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
    // An existing target is reported as downloaded without any network access unless OVERWRITE is
    // set.
    if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
      sendDownloaded(intent);
      return;
    }
    HttpURLConnection connection = null;
    try {
      if (isCancelled(fromUri, requested)) {
        send(intent, "CANCELLED");
        return;
      }
      send(intent, "DOWNLOADING");
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      final int code = connection.getResponseCode();
      // Only 2xx codes pass: 404 gives 4 and 304 gives 3, and both end in the ERROR broadcast.
      if (code / 100 != 2)
        throw new IOException("HTTP " + code + " " + fromUri);
      final String type = connection.getContentType();
      final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // Parameters are dropped and the type lowercased before the compare, so "audio/mpeg;
      // charset=x" is checked as audio/mpeg, and an entry in the list with capitals never matches.
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
        throw new IOException("Unacceptable type " + type + " " + fromUri);
      // Is -1 when the server sends no length; it is passed on unchanged in the PROGRESS
      // broadcasts.
      final long total = connection.getContentLengthLong();
      temp.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
        final byte[] buffer = new byte[8192];
        long bytes = 0;
        long reported = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
          if (isCancelled(fromUri, requested)) {
            out.close();
            temp.delete();
            send(intent, "CANCELLED");
            return;
          }
          out.write(buffer, 0, n);
          bytes += n;
          // Sends at most one broadcast per 65536 bytes, which is every 8 reads when each read
          // fills the 8192-byte buffer; the call after the loop always reports the final count.
          if (bytes - reported >= PROGRESS_STEP) {
            reported = bytes;
            sendProgress(intent, bytes, total);
          }
        }
        sendProgress(intent, bytes, total);
      }
      // renameTo returns false instead of throwing, so the failure is turned into an IOException
      // to reach the ERROR path.
      if (!temp.renameTo(target))
        throw new IOException("Unable to move " + temp + " to " + target);
      sendDownloaded(intent);
    } catch (IOException e) {
      // Removes any partial temp file; the target is untouched, since only the rename ever writes
      // it.
      temp.delete();
      send(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
    } finally {
      if (connection != null)
        connection.disconnect();
    }
  }

  private void sendProgress(Intent request, long bytes, long total) {
    send(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", bytes)
        .putExtra(EXTRA + "TOTAL_BYTES", total));
  }

  private void sendDownloaded(Intent request) {
    send(request, "DOWNLOADED", new Intent()
        .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
        .putExtra(EXTRA + "AUTOPLAY_INTENT", request.<android.os.Parcelable>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
  }

  private void send(Intent request, String broadcast) {
    send(request, broadcast, new Intent());
  }

  /** Sends the broadcast with the extras given and the request's URL, path and cache file. */
  private void send(Intent request, String broadcast, Intent extras) {
    // The request's URL, path and cache file name are put after the given extras, so they override
    // keys of the same name; because the default category is added, a receiver's IntentFilter must
    // list that category to match.
    final Intent intent = new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT)
        .putExtras(extras)
        .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
        .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
