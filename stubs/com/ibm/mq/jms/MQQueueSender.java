package com.ibm.mq.jms;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQQueueSender;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQDestination;

/**
 * Stand-in for the IBM MQ classes for JMS (stubs/, not the real client): a sender on a broker queue.
 */
public class MQQueueSender extends ActiveMQQueueSender {
	MQQueueSender(ActiveMQSession session, ActiveMQDestination destination, int sendTimeout) throws JMSException {
		super(session, destination, sendTimeout);
	}
}
