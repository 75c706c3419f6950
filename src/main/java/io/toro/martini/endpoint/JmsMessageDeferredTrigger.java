/*
 * Joins a deferred trigger and a JMS MessageListener into one type.
 */
package io.toro.martini.endpoint;

import javax.jms.MessageListener;

interface JmsMessageDeferredTrigger<T> extends DeferredTrigger<T>, MessageListener {

}
