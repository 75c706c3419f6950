/*
 * Identifies an endpoint by package name and name, and states its kind.
 */
package io.toro.martini.endpoint;

interface Endpoint {

  String packageName();

  String name();

  Type type();

  enum Type { JMS_LISTENER }
}
