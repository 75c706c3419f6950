package io.toro.martini.broker;

/**
 * A JMS queue or topic, by name
 */
public record JmsDestination(String name, Type type) implements Destination {

  public enum Type { QUEUE, TOPIC }
}
