package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

/**
 * Stand-in for the IBM MQ classes for JMS (stubs/, not the real client): a broker connection whose
 * queue sessions are MQQueueSessions.
 */
public class MQQueueConnection extends ActiveMQConnection {
	MQQueueConnection(Transport transport, IdGenerator clientIdGenerator, IdGenerator connectionIdGenerator, JMSStatsImpl stats) throws Exception {
		super(transport, clientIdGenerator, connectionIdGenerator, stats);
	}

	@Override
	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
		checkClosedOrFailed();
		ensureConnectionInfoSent();
		return new MQQueueSession(this, getNextSessionId(), transacted ? Session.SESSION_TRANSACTED : acknowledgeMode, isDispatchAsync(), isAlwaysSessionAsync());
	}
}
