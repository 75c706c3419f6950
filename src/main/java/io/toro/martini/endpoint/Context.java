package io.toro.martini.endpoint;

/**
 * The named values that a trigger is fired with
 */
interface Context {

  void put(String key, Object value);

  Object get(String key);
}
