/*
 * Exercises the JMS deferred trigger factory against an in-memory ActiveMQ broker reached through
 * one shared connection with client ID "test". Each test creates endpoints, sends messages through
 * a JmsTemplate on that same connection factory, and waits on the fired queue, which the shared
 * trigger fills with every context it receives. Tests read the factory's activeContainers list to
 * find, wait on or check the listener containers it created. After each test, any containers still
 * active are shut down before the connection is destroyed.
 */
package io.toro.martini.endpoint;

import static io.toro.martini.endpoint.JmsListenerEndpoint.AcknowledgementMode.AUTO_ACKNOWLEDGE;
import static io.toro.martini.endpoint.JmsListenerEndpoint.AcknowledgementMode.CLIENT_ACKNOWLEDGE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import io.toro.martini.broker.JmsDestination;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQStreamMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jms.connection.JmsTransactionManager;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.AbstractMessageListenerContainer;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.destination.DynamicDestinationResolver;

class JmsMessageDeferredTriggerFactoryTest {

  private final SingleConnectionFactory connectionFactory = new SingleConnectionFactory(
      new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false"));
  private final JmsTemplate jms = new JmsTemplate(connectionFactory);
  private final JmsMessageDeferredTriggerFactory<Object> factory =
      new JmsMessageDeferredTriggerFactory<>(connectionFactory, new DynamicDestinationResolver());
  private final BlockingQueue<Context> fired = new LinkedBlockingQueue<>();
  /**
   * The trigger returns the result of add, which is true for this unbounded queue, and tests take
   * the contexts back through next.
   */
  private final Trigger<Object> trigger = context -> fired.add(context);

  JmsMessageDeferredTriggerFactoryTest() {
    // The client ID is applied when the shared connection is first created, and JMS needs one for
    // the durable topic subscriptions used below.
    connectionFactory.setClientId("test");
  }

  @AfterEach
  void shutdown() {
    // JUnit makes a new test instance for each test method by default, so these containers and
    // this connection belong to the test that just ran.
    factory.activeContainers.forEach(DefaultMessageListenerContainer::shutdown);
    connectionFactory.destroy();
  }

  /**
   * The destination is named like the endpoint; there is no selector, acknowledgement is
   * automatic, and the endpoint is neither transacted nor durable, with exactly one consumer.
   */
  private static JmsListenerEndpoint queue(String name) {
    return new JmsListenerEndpoint("test", name, new JmsDestination(name, JmsDestination.Type.QUEUE),
        null, AUTO_ACKNOWLEDGE, false, 1, 1, false);
  }

  /**
   * Waits at most 10 seconds, so a delivery that never comes fails the test with a message instead
   * of hanging it.
   */
  private Context next() throws InterruptedException {
    Context context = fired.poll(10, SECONDS);
    assertNotNull(context, "the trigger was not fired");
    return context;
  }

  @Test
  void queueMessageFiresTriggerWithItsContext() throws Exception {
    factory.create(queue("orders"), trigger);
    jms.send("orders", session -> {
      TextMessage message = session.createTextMessage("hello");
      message.setJMSCorrelationID("c-1");
      message.setJMSReplyTo(session.createQueue("replies"));
      message.setIntProperty("quantity", 3);
      return message;
    });

    // The context binds the message, its destination, the destination's plain name, the reply-to
    // destination and the correlation ID, and each message property under its own name with its
    // type kept: the int property comes back as Integer 3, which assertEquals(3, ...) needs.
    Context context = next();
    assertEquals("hello", ((TextMessage) context.get("message")).getText());
    assertEquals("queue://orders", context.get("destination").toString());
    assertEquals("orders", context.get("destinationName"));
    assertEquals("queue://replies", context.get("replyTo").toString());
    assertEquals("c-1", context.get("correlationId"));
    assertEquals(3, context.get("quantity"));
  }

  @Test
  void eachMessageKindIsBoundUnderItsKeys() throws Exception {
    ActiveMQTextMessage text = new ActiveMQTextMessage();
    text.setText("hello");
    ActiveMQObjectMessage object = new ActiveMQObjectMessage();
    object.setObject("an object");
    Map<String, Message> kinds = Map.of("textMessage", text, "objectMessage", object,
        "bytesMessage", new ActiveMQBytesMessage(), "mapMessage", new ActiveMQMapMessage(),
        "streamMessage", new ActiveMQStreamMessage());
    // Map.of gives no iteration order, but each pass checks only its own entry.
    for (Map.Entry<String, Message> kind : kinds.entrySet()) {
      kind.getValue().setJMSDestination(new ActiveMQTopic("news"));
      Context context = new JmsMessageContext(kind.getValue());
      // Each message is bound under a key named for its kind, such as mapMessage for a map
      // message.
      assertSame(kind.getValue(), context.get(kind.getKey()));
      assertEquals("news", context.get("destinationName"));
      // Only the text message also binds its text, here under three keys.
      if (kind.getValue() == text) {
        assertEquals(List.of("hello", "hello", "hello"),
            List.of(context.get("content"), context.get("stringMessage"), context.get("messageText")));
      }
    }
    assertEquals("an object", new JmsMessageContext(object).get("messageObject"));
    // A new text message with neither text nor destination set makes the constructor throw.
    assertThrows(UnsupportedOperationException.class, () -> new JmsMessageContext(new ActiveMQTextMessage()));
  }

  @Test
  void durableTopicEndpointGetsWhatWasPublishedWhileItWasStopped() throws Exception {
    // With pubSubDomain on, the template resolves destination names as topics.
    jms.setPubSubDomain(true);
    // A separate topic name per pass keeps the two runs apart. The non-durable endpoint has no
    // subscriber while stopped, so "while stopped" is lost and the first context carries "after";
    // the durable subscription keeps it for the restarted endpoint, so it arrives first.
    for (boolean durable : new boolean[] {false, true}) {
      String topic = "news-" + durable;
      JmsListenerEndpoint endpoint = new JmsListenerEndpoint("test", topic,
          new JmsDestination(topic, JmsDestination.Type.TOPIC), null, AUTO_ACKNOWLEDGE, false, 1, 1, durable);
      // Starting and then stopping the endpoint creates its subscription before anything is
      // published.
      listen(endpoint).stop(() -> {});
      jms.convertAndSend(topic, "while stopped");
      listen(endpoint);
      jms.convertAndSend(topic, "after");
      assertEquals(durable ? "while stopped" : "after", next().get("content"));
    }
  }

  private DeferredTrigger<Object> listen(JmsListenerEndpoint endpoint) throws InterruptedException {
    DeferredTrigger<Object> started = factory.create(endpoint, trigger);
    // The last entry is taken as the container just created; polling every 10 ms until it is
    // registered with its destination keeps the next topic message from being published before the
    // subscriber exists.
    while (!factory.activeContainers.get(factory.activeContainers.size() - 1).isRegisteredWithDestination()) {
      Thread.sleep(10);
    }
    return started;
  }

  @Test
  void onlyMessagesMatchingTheSelectorFireTheTrigger() throws Exception {
    factory.create(new JmsListenerEndpoint("test", "red", new JmsDestination("paint", JmsDestination.Type.QUEUE),
        "color = 'red'", AUTO_ACKNOWLEDGE, false, 1, 1, false), trigger);
    // Blue is sent before red, so if the selector let blue through, the first fired context would
    // carry "blue".
    for (String color : List.of("blue", "red")) {
      jms.convertAndSend("paint", color, message -> {
        message.setStringProperty("color", color);
        return message;
      });
    }
    assertEquals("red", next().get("content"));
  }

  @Test
  void transactedAndClientAcknowledgedEndpointsGetTheMessageAgainWhenTheTriggerThrows() throws Exception {
    factory.setTransactionManager(new JmsTransactionManager(connectionFactory));
    // A concurrent set, because the two endpoints' containers fire the trigger on their own
    // threads.
    Set<Object> failed = ConcurrentHashMap.newKeySet();
    Trigger<Object> failOnce = context -> {
      fired.add(context);
      // The trigger throws the first time it sees each content and succeeds afterwards.
      if (failed.add(context.get("content"))) {
        throw new IllegalStateException("fails once");
      }
      return null;
    };
    // One endpoint is transacted and the other uses client acknowledgement; both are expected to
    // receive their message again after the failed first delivery.
    factory.create(new JmsListenerEndpoint("test", "tx", new JmsDestination("tx", JmsDestination.Type.QUEUE),
        null, AUTO_ACKNOWLEDGE, true, 1, 1, false), failOnce);
    factory.create(new JmsListenerEndpoint("test", "client", new JmsDestination("client", JmsDestination.Type.QUEUE),
        null, CLIENT_ACKNOWLEDGE, false, 1, 1, false), failOnce);
    jms.convertAndSend("tx", "tx");
    jms.convertAndSend("client", "client");

    List<String> contents = new ArrayList<>();
    // Four contexts come: a failing and a succeeding delivery per endpoint; sorting removes the
    // arrival order between the endpoints.
    for (int i = 0; i < 4; i++) {
      contents.add((String) next().get("content"));
    }
    contents.sort(null);
    assertEquals(List.of("client", "client", "tx", "tx"), contents);
  }

  @Test
  void concurrentConsumersReachTheContainer() {
    factory.create(new JmsListenerEndpoint("test", "many", new JmsDestination("many", JmsDestination.Type.QUEUE),
        null, AUTO_ACKNOWLEDGE, false, 2, 3, false), trigger);
    // The counts 2 and 3 reach the first and only container unchanged.
    assertEquals(2, factory.activeContainers.get(0).getConcurrentConsumers());
    assertEquals(3, factory.activeContainers.get(0).getMaxConcurrentConsumers());
  }

  @Test
  void stoppedTriggerRunsTheCallbackTellsListenersAndFiresNoMore() throws Exception {
    List<String> events = new CopyOnWriteArrayList<>();
    // Each event records whether the container was running at that moment.
    factory.addContainerListener(new JmsEndpointContainerListener() {
      @Override
      public void onCreated(AbstractMessageListenerContainer container, JmsListenerEndpoint endpoint) {
        events.add("created, running " + container.isRunning());
      }

      @Override
      public void onStart(AbstractMessageListenerContainer container, JmsListenerEndpoint endpoint) {
        events.add("start, running " + container.isRunning());
      }

      @Override
      public void onStopped(AbstractMessageListenerContainer container, JmsListenerEndpoint endpoint) {
        events.add("stopped, running " + container.isRunning());
      }
    });
    DeferredTrigger<Object> started = factory.create(queue("stop"), trigger);
    started.stop(() -> events.add("callback"));

    // Shows onCreated before the container runs, onStart once it runs, the stop callback before
    // onStopped, and the container no longer running at onStopped.
    assertEquals(List.of("created, running false", "start, running true", "callback", "stopped, running false"),
        events);
    // After stop the container leaves activeContainers, a direct fire returns null where the
    // trigger itself would return true, and a later message fires nothing within two seconds.
    assertTrue(factory.activeContainers.isEmpty());
    assertNull(started.fire(new MapContext(new HashMap<>())));
    jms.convertAndSend("stop", "late");
    assertNull(fired.poll(2, SECONDS));
  }

  @Test
  void triggerRunsWithTheEndpointsClassLoader() throws Exception {
    // An empty URLClassLoader is a distinct loader whose identity the trigger can record.
    ClassLoader endpointLoader = new URLClassLoader(new URL[0]);
    factory.setClassLoaderSupplier(endpoint -> endpointLoader);
    DeferredTrigger<Object> started = factory.create(queue("loader"), context -> {
      context.put("loader", Thread.currentThread().getContextClassLoader());
      fired.add(context);
      return context.get("loader");
    });
    jms.convertAndSend("loader", "hello");
    // A message-driven fire runs the trigger with the endpoint's loader as the thread's context
    // class loader.
    assertSame(endpointLoader, next().get("loader"));

    // A direct fire on the test thread also switches to the endpoint's loader and restores the
    // previous one afterwards.
    ClassLoader own = Thread.currentThread().getContextClassLoader();
    assertSame(endpointLoader, started.fire(new MapContext(new HashMap<>())));
    assertSame(own, Thread.currentThread().getContextClassLoader());
  }

  @Test
  void closeStopsEveryActiveContainer() throws Exception {
    factory.create(queue("first"), trigger);
    factory.create(queue("second"), trigger);
    // Copied first, because close empties activeContainers.
    List<DefaultMessageListenerContainer> containers = List.copyOf(factory.activeContainers);
    factory.close();
    assertTrue(factory.activeContainers.isEmpty());
    containers.forEach(container -> assertFalse(container.isRunning()));
  }

  @Test
  void invalidClientIdResetsTheSingleConnection() throws Exception {
    // The session comes from the shared connection, so resetting that connection makes the session
    // unusable.
    Session session = connectionFactory.createConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
    ResettingConnectionExceptionListener listener = new ResettingConnectionExceptionListener(connectionFactory);
    // An ordinary JMSException leaves the connection in place, as the following createProducer
    // shows; an InvalidClientIDException resets it, so the same session then throws.
    listener.onException(new JMSException("another fault"));
    session.createProducer(null);
    listener.onException(new InvalidClientIDException("client ID in use"));
    assertThrows(JMSException.class, () -> session.createProducer(null));
  }

  @Test
  void stopTimeoutMustBePositiveAndBoundsTheWaitInStop() throws Exception {
    // A zero timeout is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> factory.setStopTimeout(0));
    factory.setStopTimeout(100);
    DeferredTrigger<Object> started = factory.create(queue("slow"), context -> {
      fired.add(context);
      LockSupport.parkNanos(SECONDS.toNanos(30)); // until the container interrupts it
      return null;
    });
    jms.convertAndSend("slow", "hello");
    // Waiting for the fired context ensures the trigger is already blocked when stop is called.
    next();
    long stopStarted = System.nanoTime();
    started.stop(() -> {});
    // Stop returns in under 4 seconds although the trigger would block for 30, so the timeout of
    // 100 bounds the wait.
    assertTrue(System.nanoTime() - stopStarted < SECONDS.toNanos(4));
  }
}
