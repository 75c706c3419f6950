/*
 * Holds the settings of one JMS listener: where it listens, which messages its selector admits,
 * how receipt is acknowledged, whether it is transacted or durable, and its consumer counts; its
 * kind is always JMS_LISTENER.
 */
package io.toro.martini.endpoint;

import io.toro.martini.broker.Destination;

import javax.jms.Session;

/**
 * An endpoint that listens to a JMS queue or topic
 */
public record JmsListenerEndpoint(String packageName, String name, Destination destination,
                                  String messageSelector, AcknowledgementMode acknowledgementMode,
                                  boolean transacted, int concurrentConsumers,
                                  int maxConcurrentConsumers, boolean durable) implements Endpoint {

  @Override
  public Type type() {
    return Type.JMS_LISTENER;
  }

  /**
   * Each mode carries the matching javax.jms.Session constant, which asInt returns.
   */
  public enum AcknowledgementMode {
    AUTO_ACKNOWLEDGE(Session.AUTO_ACKNOWLEDGE),
    CLIENT_ACKNOWLEDGE(Session.CLIENT_ACKNOWLEDGE),
    DUPS_OK_ACKNOWLEDGE(Session.DUPS_OK_ACKNOWLEDGE);

    private final int value;

    AcknowledgementMode(int value) {
      this.value = value;
    }

    public int asInt() {
      return value;
    }
  }
}
