package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

/**
 * Creates the {@link DeferredTrigger} of an endpoint of type {@code E}
 */
abstract class BaseDeferredTriggerFactory<E extends Endpoint, T> {

  BaseDeferredTriggerFactory(Class<E> endpointType) {
    Preconditions.checkNotNull(endpointType, "null endpointType");
  }

  public abstract DeferredTrigger<T> create(E endpoint, Trigger<T> trigger);
}
