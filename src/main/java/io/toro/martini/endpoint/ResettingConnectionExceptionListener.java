/*
 * JMS exception listener that, when a SingleConnectionFactory reports an InvalidClientIDException,
 * resets its shared connection so the next use opens a fresh one; any other exception or factory
 * type is ignored.
 */
package io.toro.martini.endpoint;

import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;

import org.springframework.jms.connection.SingleConnectionFactory;

public final class ResettingConnectionExceptionListener implements ExceptionListener {

  private final ConnectionFactory connectionFactory;

  public ResettingConnectionExceptionListener(ConnectionFactory connectionFactory) {
    this.connectionFactory = connectionFactory;
  }

  @Override public void onException(JMSException exception) {
    if (exception instanceof InvalidClientIDException &&
        connectionFactory instanceof SingleConnectionFactory) {
      ((SingleConnectionFactory) connectionFactory).resetConnection();
    }
  }
}
