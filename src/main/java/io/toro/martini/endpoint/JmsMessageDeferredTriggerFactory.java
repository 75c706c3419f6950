/*
 * Builds, for each JMS listener endpoint, a Spring DefaultMessageListenerContainer bound to the
 * shared connection factory and destination resolver, and returns a deferred trigger that also
 * serves as that container's message listener. Messages pass from the container through the
 * classloader-switching wrapper into the trigger. Registered container listeners hear of creation,
 * start and stop, and started containers stay in activeContainers until their trigger is stopped
 * or the factory is closed. The transaction manager and classloader supplier are read when create
 * runs, while stopTimeout is read each time a trigger stops.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import io.toro.martini.broker.Destination;
import io.toro.martini.broker.JmsDestination;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.jms.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.jms.config.SimpleJmsListenerEndpoint;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Creates {@link JmsMessageDeferredTrigger} for {@link JmsListenerEndpoint} endpoints.
 */
class JmsMessageDeferredTriggerFactory<T> extends BaseDeferredTriggerFactory<JmsListenerEndpoint, T> {

  private static final Logger logger = LoggerFactory.getLogger(JmsMessageDeferredTriggerFactory.class);

  /**
   * Copy-on-write lists let close and stop callbacks remove entries while other threads iterate or
   * add, without ConcurrentModificationException.
   */
  @VisibleForTesting final List<DefaultMessageListenerContainer> activeContainers;
  final List<JmsEndpointContainerListener> containerListeners;

  private final ConnectionFactory connectionFactory;
  private final DestinationResolver destinationResolver;
  private PlatformTransactionManager transactionManager;
  private long stopTimeout = 5000; // millis
  private Function<JmsListenerEndpoint, ClassLoader> classLoaderSupplier;

  JmsMessageDeferredTriggerFactory(ConnectionFactory connectionFactory,
                                   DestinationResolver destinationResolver) {
    super(JmsListenerEndpoint.class);
    this.connectionFactory = Preconditions.checkNotNull(connectionFactory, "null connectionFactory");
    this.destinationResolver = Preconditions.checkNotNull(destinationResolver, "null destinationResolver");
    this.activeContainers = new CopyOnWriteArrayList<>();
    this.containerListeners = new CopyOnWriteArrayList<>();
    // The default supplier returns null, which makes the wrapper leave each thread's context
    // classloader unchanged.
    this.classLoaderSupplier = e -> null;
  }

  /**
   * Transaction manager used by the containers of transacted endpoints
   */
  public void setTransactionManager(PlatformTransactionManager transactionManager) {
    this.transactionManager = transactionManager;
  }

  public void addContainerListener(JmsEndpointContainerListener containerListener) {
    containerListeners.add(containerListener);
  }

  /**
   * Specify the classloader to use for the listeners
   */
  public void setClassLoaderSupplier(Function<JmsListenerEndpoint, ClassLoader> classLoaderSupplier) {
    this.classLoaderSupplier = classLoaderSupplier;
  }

  /**
   * Milliseconds to wait for a container to stop
   */
  public void setStopTimeout(long stopTimeout) {
    // Zero or negative timeouts are rejected with IllegalArgumentException.
    Preconditions.checkArgument(stopTimeout > 0, "timeout must be > 0");
    this.stopTimeout = stopTimeout;
  }

  @Override
  public DeferredTrigger<T> create(JmsListenerEndpoint ep, Trigger<T> trigger) {
    String id = createSubscriptionName(ep);
    Destination destination = ep.destination();

    // Check for an invalid configuration
    if (destination.type() == JmsDestination.Type.TOPIC) {
      if (ep.concurrentConsumers() > 1 || ep.maxConcurrentConsumers() > 1) {
        logger.warn("Concurrent consumers set to >1 for JMS endpoint '{}' with topic destination. " +
            "This may lead to concurrent consumption of the same message. If your broker " +
            "is JMS 2.0-compliant, this message may be safely ignored", id);
      }
    }

    DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
    container.setConnectionFactory(connectionFactory);
    container.setExceptionListener(new ResettingConnectionExceptionListener(connectionFactory));
    container.setDestinationResolver(destinationResolver);
    container.setErrorHandler(t -> logger.error("Uncaught exception while processing message", t));
    container.setMessageSelector(ep.messageSelector());
    container.setPubSubDomain(destination.type() == JmsDestination.Type.TOPIC);
    container.setSessionAcknowledgeMode(ep.acknowledgementMode().asInt());
    container.setSessionTransacted(ep.transacted());
    container.setConcurrentConsumers(ep.concurrentConsumers());
    container.setMaxConcurrentConsumers(ep.maxConcurrentConsumers());
    // Durability applies only to non-queue destinations; a queue endpoint with durable set still
    // gets a non-durable subscription.
    container.setSubscriptionDurable(ep.destination().type() != JmsDestination.Type.QUEUE && ep.durable());

    // For an endpoint id of shop/orders, worker thread names start with "[<type>] shop/orders-".
    String prefix = "[" + ep.type() + "] " + id + "-";
    container.setTaskExecutor(new SimpleAsyncTaskExecutor(prefix));

    // Non-transacted endpoints never receive the transaction manager, even if one is set.
    if (ep.transacted()) {
      container.setTransactionManager(transactionManager);
    }

    DefaultJmsMessageDeferredTrigger<T> jmsMessageTrigger = new DefaultJmsMessageDeferredTrigger<T>(trigger) {
      @Override
      public void stop(Runnable callback) {
        // Marks the trigger stopped first, so messages still arriving are no longer passed to the
        // trigger while the container winds down.
        super.stop(() -> {}); // noop; the callback runs once the container has stopped
        CountDownLatch latch = new CountDownLatch(1);
        // Runs once the container has stopped; the finally counts the latch down even if the
        // caller's callback or a container listener throws.
        container.stop(() -> {
          try {
            activeContainers.remove(container);
            callback.run();
            containerListeners.forEach(c -> c.onStopped(container, ep));
          } finally {
            latch.countDown();
          }
        });

        try {
          // Blocks the caller for at most stopTimeout milliseconds; on timeout it only warns, and
          // shutdown below runs whether the wait succeeded, timed out or was interrupted.
          if (!latch.await(stopTimeout, TimeUnit.MILLISECONDS)) {
            logger.warn("Container for '{}' did not stop within {} {}", id, stopTimeout, TimeUnit.MILLISECONDS);
          }
        } catch (InterruptedException e) {
          // Restores the interrupt flag so callers further up can still see the interruption.
          Thread.currentThread().interrupt();
          logger.warn("Stop latch '{}' for '{}' was interrupted. This might result to uncleared " +
                  "containers. Try increasing 'stopTimeout' - currently at {} {}",
              latch, id, stopTimeout, TimeUnit.MILLISECONDS, e);
        } finally {
          container.shutdown();
        }
      }
    };

    // The classloader is chosen once per endpoint here, when the container is built.
    ClassloaderAwareJmsDeferredTrigger<T> classloaderAwareTrigger =
        new ClassloaderAwareJmsDeferredTrigger<>(jmsMessageTrigger, classLoaderSupplier.apply(ep));

    // Applied after the container settings above: the endpoint id becomes the subscription name,
    // the destination name is handed on for the resolver, and the wrapper becomes the container's
    // listener.
    SimpleJmsListenerEndpoint simpleEndpoint = new SimpleJmsListenerEndpoint();
    simpleEndpoint.setId(id);
    simpleEndpoint.setSubscription(id);
    simpleEndpoint.setDestination(destination.name());
    simpleEndpoint.setMessageListener(classloaderAwareTrigger);
    simpleEndpoint.setupListenerContainer(container);

    // Listeners see the container configured but not yet started; afterPropertiesSet initializes
    // it before start begins consuming.
    containerListeners.forEach(c -> c.onCreated(container, ep));
    container.afterPropertiesSet();
    container.start();
    containerListeners.forEach(c -> c.onStart(container, ep));

    // Tracked only after a successful start; if start throws, the container is never added.
    activeContainers.add(container);
    return classloaderAwareTrigger;
  }

  public Map<String, Class> getContextTypeMap() {
    return JmsMessageContext.getTypeMap();
  }

  public Endpoint.Type getTriggerType() {
    return Endpoint.Type.JMS_LISTENER;
  }

  /**
   * Stops and shuts down every tracked container without waiting for the stop callback; trigger
   * callbacks and onStopped listeners are not run on this path.
   */
  public void close() throws Exception {
    for (DefaultMessageListenerContainer activeContainer : activeContainers) {
      activeContainer.stop(() -> logger.info(
          "The container '{}' was stopped because the factory '{}' is closing", activeContainer, this));
      activeContainer.shutdown();
      activeContainers.remove(activeContainer);
    }
  }

  /**
   * Joins package and name with a slash, writing - for a null part: package shop and name orders
   * give shop/orders, and a null package gives -/orders.
   */
  private String createSubscriptionName(JmsListenerEndpoint endpoint) {
    return Joiner.on("/").useForNull("-").join(
        endpoint.packageName(),
        endpoint.name()
    );
  }
}
