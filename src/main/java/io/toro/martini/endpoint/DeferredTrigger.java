package io.toro.martini.endpoint;

/**
 * A {@link Trigger} that fires until it is stopped
 */
interface DeferredTrigger<T> extends Trigger<T> {

  /**
   * Stops firing, then runs the callback
   */
  void stop(Runnable callback);
}
