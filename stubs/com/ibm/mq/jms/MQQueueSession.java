package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSender;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.SessionId;

/**
 * Stand-in for the IBM MQ classes for JMS (stubs/, not the real client): a broker session whose queues
 * are MQQueues and whose senders are MQQueueSenders.
 */
public class MQQueueSession extends ActiveMQSession {
	MQQueueSession(ActiveMQConnection connection, SessionId sessionId, int acknowledgeMode, boolean asyncDispatch, boolean sessionAsyncDispatch) throws JMSException {
		super(connection, sessionId, acknowledgeMode, asyncDispatch, sessionAsyncDispatch);
	}

	@Override
	public Queue createQueue(String queueName) throws JMSException {
		checkClosed();
		return new MQQueue(queueName);
	}

	@Override
	public QueueSender createSender(Queue queue) throws JMSException {
		checkClosed();
		return new MQQueueSender(this, (ActiveMQDestination) queue, connection.getSendTimeout());
	}
}
