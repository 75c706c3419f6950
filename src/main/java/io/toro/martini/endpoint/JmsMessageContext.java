/*
 * Fills a map-backed context with a JMS message and its headers so a trigger can read them by
 * name. The constructor binds the message, its destination and destination name, reply-to
 * destination, correlation ID and every message property, then adds type-specific entries for
 * bytes, map, object, stream and text messages. TYPE_MAP declares the Java type expected under
 * each fixed key and is exposed through getTypeMap.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class JmsMessageContext extends DelegatingContext {

  private static final Logger logger = LoggerFactory.getLogger(JmsMessageContext.class);

  private static final String KEY_MESSAGE = "message";
  private static final String KEY_DESTINATION = "destination";
  private static final String KEY_DESTINATION_NAME = "destinationName";
  private static final String KEY_REPLY_TO = "replyTo";
  private static final String KEY_CORRELATION_ID = "correlationId";
  private static final String KEY_BYTES_MESSAGE = "bytesMessage";
  private static final String KEY_MAP_MESSAGE = "mapMessage";
  private static final String KEY_OBJECT_MESSAGE = "objectMessage";
  private static final String KEY_OBJECT_MESSAGE_OBJECT = "messageObject";
  private static final String KEY_STREAM_MESSAGE = "streamMessage";
  private static final String KEY_TEXT_MESSAGE = "textMessage";
  private static final String KEY_TEXT_MESSAGE_TEXT = "messageText";
  private static final String KEY_TEXT_MESSAGE_STRING = "stringMessage";
  private static final String KEY_TEXT_MESSAGE_CONTENT = "content";

  /**
   * Fixed keys mapped to the type of value stored under them; properties copied from the message
   * are not listed, and the map is an immutable copy, so callers of getTypeMap cannot change it.
   */
  private static final Map<String, Class> TYPE_MAP;

  static {
    Map<String, Class> map = new HashMap<>();
    map.put(KEY_MESSAGE, Message.class);
    map.put(KEY_DESTINATION, Destination.class);
    map.put(KEY_DESTINATION_NAME, String.class);
    map.put(KEY_REPLY_TO, Destination.class);
    map.put(KEY_CORRELATION_ID, String.class);

    map.put(KEY_BYTES_MESSAGE, BytesMessage.class);
    map.put(KEY_MAP_MESSAGE, MapMessage.class);
    map.put(KEY_OBJECT_MESSAGE, ObjectMessage.class);
    map.put(KEY_OBJECT_MESSAGE_OBJECT, Serializable.class);
    map.put(KEY_STREAM_MESSAGE, StreamMessage.class);
    map.put(KEY_TEXT_MESSAGE, TextMessage.class);
    map.put(KEY_TEXT_MESSAGE_TEXT, String.class);
    map.put(KEY_TEXT_MESSAGE_STRING, String.class);
    map.put(KEY_TEXT_MESSAGE_CONTENT, String.class);

    TYPE_MAP = ImmutableMap.copyOf(map);
  }

  JmsMessageContext(Message message) {
    super(new MapContext(new HashMap<>()));
    setMessage(message);
  }

  static Map<String, Class> getTypeMap() {
    return TYPE_MAP;
  }

  /**
   * Properties are put after the header keys, so a property named like a fixed key, for example
   * replyTo, is written last under that key.
   */
  void setMessage(Message message) {
    put(KEY_MESSAGE, message);

    try {
      Destination jmsDestination = message.getJMSDestination();
      put(KEY_DESTINATION, jmsDestination);

      // Only Queue and Topic destinations are accepted; any other, including a null destination
      // (instanceof is false for null), ends in an UnsupportedOperationException.
      if (jmsDestination instanceof Queue) {
        put(KEY_DESTINATION_NAME, Queue.class.cast(jmsDestination).getQueueName());
      } else if (jmsDestination instanceof Topic) {
        put(KEY_DESTINATION_NAME, Topic.class.cast(jmsDestination).getTopicName());
      } else {
        throw new UnsupportedOperationException("Unknown destination type: " + jmsDestination);
      }

      put(KEY_REPLY_TO, message.getJMSReplyTo());
      put(KEY_CORRELATION_ID, message.getJMSCorrelationID());

      Enumeration<String> propertyNames = message.getPropertyNames();
      // A null enumeration from getPropertyNames is treated like an empty one.
      while (propertyNames != null && propertyNames.hasMoreElements()) {
        String key = propertyNames.nextElement();
        put(key, message.getObjectProperty(key));
      }
    } catch (JMSException e) {
      // Checked JMS failures while reading headers or properties are rethrown as AssertionError,
      // so they escape as an Error rather than an exception.
      throw new AssertionError(e);
    }

    // The first matching body type wins; a message matching none of the five is still bound under
    // message, with only a warning logged.
    if (message instanceof BytesMessage) {
      setBytesMessage((BytesMessage) message);
    } else if (message instanceof MapMessage) {
      setMapMessage((MapMessage) message);
    } else if (message instanceof ObjectMessage) {
      setObjectMessage((ObjectMessage) message);
    } else if (message instanceof StreamMessage) {
      setStreamMessage((StreamMessage) message);
    } else if (message instanceof TextMessage) {
      setTextMessage((TextMessage) message);
    } else {
      logger.warn("Couldn't bind unknown type '{}' to context", message.getClass());
    }
  }

  private void setBytesMessage(BytesMessage message) {
    put(KEY_BYTES_MESSAGE, message);
  }

  private void setMapMessage(MapMessage message) {
    put(KEY_MAP_MESSAGE, message);
  }

  /**
   * Besides the message itself, the payload returned by getObject is bound under messageObject.
   */
  private void setObjectMessage(ObjectMessage message) {
    put(KEY_OBJECT_MESSAGE, message);
    try {
      put(KEY_OBJECT_MESSAGE_OBJECT, message.getObject());
    } catch (JMSException e) {
      throw new AssertionError(e);
    }
  }

  private void setStreamMessage(StreamMessage message) {
    put(KEY_STREAM_MESSAGE, message);
  }

  /**
   * The same text is bound under three keys, content, stringMessage and messageText, so it can be
   * read under any of them.
   */
  private void setTextMessage(TextMessage message) {
    put(KEY_TEXT_MESSAGE, message);
    try {
      String text = message.getText();
      put(KEY_TEXT_MESSAGE_CONTENT, text);
      put(KEY_TEXT_MESSAGE_STRING, text);
      put(KEY_TEXT_MESSAGE_TEXT, text);
    } catch (JMSException e) {
      throw new AssertionError(e);
    }

  }
}
