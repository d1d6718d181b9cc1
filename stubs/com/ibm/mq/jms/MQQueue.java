package com.ibm.mq.jms;

import com.ibm.mq.MQPutMessageOptions;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import org.apache.activemq.command.ActiveMQQueue;

/**
 * Stand-in for the IBM MQ classes for JMS (stubs/, not the real client): a broker queue that the
 * session it came from can put messages on directly.
 */
public class MQQueue extends ActiveMQQueue {
	private final transient MQQueueSession session;

	MQQueue(MQQueueSession session, String queueName) {
		super(queueName);
		this.session = session;
	}

	/** Puts the message on this queue; the broker gives every message a new ID. */
	public void put(Message message, MQPutMessageOptions options) throws JMSException {
		MessageProducer producer = session.createProducer(this);
		producer.send(message);
		producer.close();
	}
}
