package io.toro.martini.endpoint;

/**
 * What an endpoint runs for each event
 */
interface Trigger<T> {

  T fire(Context context);
}
