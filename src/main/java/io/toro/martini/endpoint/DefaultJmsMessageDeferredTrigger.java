/*
 * Adapts a plain trigger to JMS: each incoming message is wrapped in a JmsMessageContext and
 * fired, until stop is called, after which fire returns null without invoking the trigger.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Message;

class DefaultJmsMessageDeferredTrigger<T> implements JmsMessageDeferredTrigger<T> {

  private final Trigger<T> trigger;
  private final AtomicBoolean stillRunning;

  DefaultJmsMessageDeferredTrigger(Trigger<T> trigger) {
    this.trigger = Preconditions.checkNotNull(trigger, "null delegate");
    stillRunning = new AtomicBoolean(true);
  }

  @Override
  public void onMessage(Message message) {
    fire(new JmsMessageContext(message));
  }

  @Override
  public T fire(Context context) {
    if (stillRunning.get()) {
      return trigger.fire(context);
    }

    return null;
  }

  @Override
  public void stop(Runnable callback) {
    // compareAndSet lets only the first stop call run its callback; later or concurrent calls
    // return at once.
    if (!stillRunning.compareAndSet(true, false)) {
      return;
    }

    callback.run();
  }
}
