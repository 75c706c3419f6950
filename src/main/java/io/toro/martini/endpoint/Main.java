/*
 * Reads one properties file per program argument into a JMS listener endpoint and creates a
 * deferred trigger for each through a single factory; the trigger only logs the context it is
 * fired with. All endpoints share one broker connection, whose URL and client ID come from system
 * properties. A container listener logs each endpoint's start and stop. A shutdown hook,
 * registered before any trigger exists, closes the factory, stops every trigger in the shared list
 * and then destroys the connection.
 */
package io.toro.martini.endpoint;

import io.toro.martini.broker.JmsDestination;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.JmsTransactionManager;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.listener.AbstractMessageListenerContainer;
import org.springframework.jms.support.destination.DynamicDestinationResolver;

/**
 * Starts a listener for each endpoint file named in the arguments; each message is logged
 */
public final class Main {

  private static final Logger logger = LoggerFactory.getLogger(Main.class);

  public static void main(String[] args) throws IOException {
    // The SingleConnectionFactory hands every listener the same underlying connection; without the
    // broker.url or broker.clientId system property it falls back to the local URL and the client
    // ID written here.
    SingleConnectionFactory connectionFactory = new SingleConnectionFactory(
        new ActiveMQConnectionFactory(System.getProperty("broker.url", "tcp://localhost:61616")));
    connectionFactory.setClientId(System.getProperty("broker.clientId", "backend"));

    JmsMessageDeferredTriggerFactory<Void> factory =
        new JmsMessageDeferredTriggerFactory<>(connectionFactory, new DynamicDestinationResolver());
    // The transaction manager works on the same shared connection factory as the listener
    // containers.
    factory.setTransactionManager(new JmsTransactionManager(connectionFactory));
    factory.addContainerListener(new JmsEndpointContainerListener() {
      @Override
      public void onStart(AbstractMessageListenerContainer container, JmsListenerEndpoint endpoint) {
        logger.info("Endpoint '{}' listens to {}", endpoint.name(), endpoint.destination());
      }

      @Override
      public void onStopped(AbstractMessageListenerContainer container, JmsListenerEndpoint endpoint) {
        logger.info("Endpoint '{}' stopped", endpoint.name());
      }
    });
    List<DeferredTrigger<Void>> triggers = new ArrayList<>();
    // The hook reads the triggers list only at shutdown, so it sees every trigger the loop below
    // adds; an exception from close or from any stop is logged and skips the remaining stops, and
    // the connection is destroyed in either case.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        factory.close();
        // stops each trigger; the listener logs each stop
        triggers.forEach(trigger -> trigger.stop(() -> {}));
      } catch (Exception e) {
        logger.error("Could not close the endpoints", e);
      }
      connectionFactory.destroy();
    }));

    // Files are read in argument order; an IOException or a parse failure ends main with the
    // endpoints created so far still in the list.
    for (String file : args) {
      JmsListenerEndpoint endpoint = readEndpoint(file);
      // The trigger returns null because the factory's result type is Void; the context is logged
      // through its toString.
      triggers.add(factory.create(endpoint, context -> {
        logger.info("Endpoint '{}' fired with {}", endpoint.name(), context);
        return null;
      }));
    }
  }

  private static JmsListenerEndpoint readEndpoint(String file) throws IOException {
    Properties p = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
      p.load(reader);
    }
    // A missing package, name, destination or messageSelector key gives null; destinationType
    // defaults to QUEUE, acknowledgementMode to AUTO_ACKNOWLEDGE and both consumer counts to 1,
    // while transacted and durable are false unless set to "true", ignoring case. Enum names must
    // match exactly, so destinationType=queue throws IllegalArgumentException, and a non-numeric
    // count throws NumberFormatException. Example: a file holding only destination=orders gives an
    // auto-acknowledged, non-transacted, non-durable listener with a null name on queue orders and
    // one consumer.
    return new JmsListenerEndpoint(p.getProperty("package"), p.getProperty("name"),
        new JmsDestination(p.getProperty("destination"),
            JmsDestination.Type.valueOf(p.getProperty("destinationType", "QUEUE"))),
        p.getProperty("messageSelector"),
        JmsListenerEndpoint.AcknowledgementMode.valueOf(p.getProperty("acknowledgementMode", "AUTO_ACKNOWLEDGE")),
        Boolean.parseBoolean(p.getProperty("transacted")),
        Integer.parseInt(p.getProperty("concurrentConsumers", "1")),
        Integer.parseInt(p.getProperty("maxConcurrentConsumers", "1")),
        Boolean.parseBoolean(p.getProperty("durable")));
  }
}
