package io.toro.martini.endpoint;

import org.springframework.jms.listener.AbstractMessageListenerContainer;

/**
 * Lifecycle listener for an endpoint's {@link AbstractMessageListenerContainer}
 */
public interface JmsEndpointContainerListener {

  /**
   * Executed after a listener container is created, but before it is started
   */
  default void onCreated(AbstractMessageListenerContainer container, JmsListenerEndpoint endpoint) {
  }

  /**
   * Executed after a listener container is started
   */
  default void onStart(AbstractMessageListenerContainer container, JmsListenerEndpoint endpoint) {
  }

  /**
   * Executed after a listener container is stopped
   */
  default void onStopped(AbstractMessageListenerContainer container, JmsListenerEndpoint endpoint) {
  }
}
