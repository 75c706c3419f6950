/*
 * Passes put, get and toString straight to the context given at construction, so it stores and
 * prints exactly like the wrapped context; a null delegate makes Preconditions.checkNotNull throw
 * NullPointerException.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

/**
 * A {@link Context} that forwards to another
 */
class DelegatingContext implements Context {

  private final Context delegate;

  DelegatingContext(Context delegate) {
    this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
  }

  @Override
  public void put(String key, Object value) {
    delegate.put(key, value);
  }

  @Override
  public Object get(String key) {
    return delegate.get(key);
  }

  @Override
  public String toString() {
    return delegate.toString();
  }
}
