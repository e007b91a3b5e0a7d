/*
 * Reports whether the active network is connected, using an application Context stored once by
 * init; init must run before isConnected, which otherwise reads a null context.
 */
package com.elrerex.charlieputhsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a network connection now. */
final class ConnectionChecker {
  private static Context context;

  private ConnectionChecker() {
  }

  static void init(Context context) {
    ConnectionChecker.context = context.getApplicationContext();
  }

  static boolean isConnected() {
    final ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo network = manager.getActiveNetworkInfo();
    // With no active network the manager gives null, which reads as not connected.
    return network != null && network.isConnected();
  }
}
