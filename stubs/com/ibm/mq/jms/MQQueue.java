package com.ibm.mq.jms;

import org.apache.activemq.command.ActiveMQQueue;

/**
 * Stand-in for the IBM MQ classes for JMS (stubs/, not the real client): a broker queue.
 */
public class MQQueue extends ActiveMQQueue {
	MQQueue(String queueName) {
		super(queueName);
	}
}
