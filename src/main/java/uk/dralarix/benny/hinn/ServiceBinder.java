/*
 * Keeps the service given at construction and returns that same reference from every getService
 * call.
 */
package uk.dralarix.benny.hinn;

import android.os.Binder;

/**
 * Hands the bound service to its client.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
