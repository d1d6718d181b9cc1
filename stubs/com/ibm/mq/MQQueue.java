package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.internal.HexString;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Stand-in for the IBM MQ classes for Java (stubs/, not the real client): an open queue of the broker.
 * A message put here is a JMS text message that carries its MQ message ID and CCSID as properties
 * and its correlation ID as hex text, so JMS receivers and this class read the same queues.
 */
public class MQQueue {
	private static final String MSG_ID = "MQMsgId";
	private static final String CCSID = "MQCcsid";
	private static final SecureRandom RANDOM = new SecureRandom();
	private final MQQueueManager queueManager;
	private final String name;

	MQQueue(MQQueueManager queueManager, String name) {
		this.queueManager = queueManager;
		this.name = name;
	}

	public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
		queueManager.call(session -> {
			TextMessage text = session.createTextMessage(new String(message.body(), MQMessage.charset(message.characterSet)));
			if ((options.options & MQConstants.MQPMO_NEW_MSG_ID) != 0) {
				message.messageId = new byte[24];
				RANDOM.nextBytes(message.messageId);
			}
			text.setStringProperty(MSG_ID, HexString.hexString(message.messageId));
			text.setIntProperty(CCSID, message.characterSet);
			text.setJMSCorrelationID(HexString.hexString(Arrays.copyOf(message.correlationId, 24)));
			MessageProducer producer = session.createProducer(session.createQueue(name));
			producer.send(text);
			producer.close();
			return null;
		});
	}

	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		String selector = (options.matchOptions & MQConstants.MQMO_MATCH_CORREL_ID) == 0 ? null
				: "JMSCorrelationID = '" + HexString.hexString(Arrays.copyOf(message.correlationId, 24)) + "'";
		long wait = (options.options & MQConstants.MQGMO_WAIT) == 0 ? 0 : options.waitInterval;
		boolean found = queueManager.call(session -> {
			Message got = null;
			if ((options.options & MQConstants.MQGMO_BROWSE_FIRST) == 0) {
				MessageConsumer consumer = session.createConsumer(session.createQueue(name), selector);
				got = wait > 0 ? consumer.receive(wait) : consumer.receiveNoWait();
				consumer.close();
			} else {
				// A browse sees the queue as it stands, so it looks again until the wait runs out.
				long deadline = System.currentTimeMillis() + wait;
				while ((got = browseFirst(session, selector)) == null && System.currentTimeMillis() < deadline) {
					LockSupport.parkNanos(50_000_000L);
				}
			}
			if (got == null) {
				return false;
			}
			message.messageId = got.propertyExists(MSG_ID) ? HexString.parseHex(got.getStringProperty(MSG_ID)) : digest(got.getJMSMessageID());
			message.correlationId = got.getJMSCorrelationID() == null ? new byte[24] : HexString.parseHex(got.getJMSCorrelationID());
			// MQGMO_CONVERT gives the text in the CCSID that the caller set; else it keeps the message's own.
			if ((options.options & MQConstants.MQGMO_CONVERT) == 0) {
				message.characterSet = got.propertyExists(CCSID) ? got.getIntProperty(CCSID) : 1208;
			}
			String text = got instanceof TextMessage ? ((TextMessage) got).getText() : String.valueOf(((ObjectMessage) got).getObject());
			message.body(text.getBytes(MQMessage.charset(message.characterSet)));
			return true;
		});
		if (!found) {
			throw new MQException(MQConstants.MQRC_NO_MSG_AVAILABLE);
		}
	}

	/** The handle holds nothing on the broker, so closing it frees nothing there. */
	public void close() throws MQException {
	}

	private Message browseFirst(Session session, String selector) throws JMSException {
		QueueBrowser browser = session.createBrowser(session.createQueue(name), selector);
		Enumeration<?> messages = browser.getEnumeration();
		Message first = messages.hasMoreElements() ? (Message) messages.nextElement() : null;
		browser.close();
		return first;
	}

	/** A message sent through JMS gets a message ID of its own, made from its JMS message ID. */
	private static byte[] digest(String jmsMessageId) {
		return Arrays.copyOf(HexString.parseHex(UUID.nameUUIDFromBytes(jmsMessageId.getBytes()).toString().replace("-", "")), 24);
	}
}
