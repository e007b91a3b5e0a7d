package com.elrerex.charlieputhsongs;

import android.os.Binder;

/** Hands a bound local service to its client. */
public class ServiceBinder<T> extends Binder {
  private final T service;

  ServiceBinder(T service) {
    this.service = service;
  }

  T getService() {
    return service;
  }
}
