package io.toro.martini.broker;

/**
 * A destination on a message broker
 */
public interface Destination {

  String name();

  JmsDestination.Type type();
}
