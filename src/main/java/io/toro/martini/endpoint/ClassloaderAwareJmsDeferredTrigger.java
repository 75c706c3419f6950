/*
 * Wraps another deferred trigger so that firing, stopping and message delivery each run with a
 * chosen context classloader set on the calling thread, then restore the thread's previous loader;
 * a null classloader leaves the thread's loader untouched.
 */
package io.toro.martini.endpoint;

import java.util.function.Supplier;

import javax.jms.Message;

/**
 * A decorator which ensures that actions are invoked using a specific classloader
 */
final class ClassloaderAwareJmsDeferredTrigger<T> implements JmsMessageDeferredTrigger<T> {

  private final JmsMessageDeferredTrigger<T> delegate;
  private final ClassLoader classLoader;

  ClassloaderAwareJmsDeferredTrigger(JmsMessageDeferredTrigger<T> delegate, ClassLoader classLoader) {
    this.delegate = delegate;
    this.classLoader = classLoader;
  }

  @Override
  public T fire(Context context) {
    return wrap(() -> delegate.fire(context));
  }

  @Override
  public void stop(Runnable callback) {
    wrap(() -> {
      delegate.stop(callback);
      return null;
    });
  }

  @Override
  public void onMessage(Message message) {
    wrap(() -> {
      delegate.onMessage(message);
      return null;
    });
  }

  /**
   * Swaps in the configured loader only when it is non-null, and the finally block puts the saved
   * loader back even if the action throws, so listener threads are not left holding it.
   */
  public <R> R wrap(Supplier<R> action) {
    ClassLoader oldClassloader = null;
    if (classLoader != null) {
      oldClassloader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(classLoader);
    }

    try {
      return action.get();
    } finally {
      if (classLoader != null) {
        Thread.currentThread().setContextClassLoader(oldClassloader);
      }
    }
  }
}
