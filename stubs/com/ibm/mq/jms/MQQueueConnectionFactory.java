package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

/**
 * Stand-in for the IBM MQ classes for JMS (stubs/, not the real client): connects to the ActiveMQ
 * broker at the host and port set, which holds the queues.
 */
public class MQQueueConnectionFactory extends ActiveMQConnectionFactory {
	private String hostName = "localhost";
	private int port = 1414;

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The broker has no channels and speaks one transport, so these two settings change nothing. */
	public void setChannel(String channel) {
	}

	public void setTransportType(int transportType) {
	}

	@Override
	public QueueConnection createQueueConnection() throws JMSException {
		setBrokerURL("tcp://" + hostName + ":" + port);
		// A receiver takes one message at a time and no others with it.
		getPrefetchPolicy().setQueuePrefetch(0);
		return super.createQueueConnection();
	}

	@Override
	protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception {
		return new MQQueueConnection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats);
	}
}
