package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Stand-in for the IBM MQ classes for Java (stubs/, not the real client): a connection to the ActiveMQ
 * broker at MQEnvironment.hostname:port, which holds the queues. As with the real client, calls on one
 * manager run one at a time, in the order they came, so a disconnect waits for a get in progress.
 */
public class MQQueueManager {
	private final ReentrantLock lock = new ReentrantLock(true);
	private final Connection connection;
	private final Session session;
	private boolean connected = true;

	/** Work done on this manager's session. */
	interface Work<T> {
		T run(Session session) throws JMSException;
	}

	public MQQueueManager(String queueManagerName) throws MQException {
		try {
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://" + MQEnvironment.hostname + ":" + MQEnvironment.port);
			// A consumer takes one message at a time and no others with it.
			factory.getPrefetchPolicy().setQueuePrefetch(0);
			connection = factory.createConnection();
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} catch (JMSException e) {
			throw new MQException(MQConstants.MQRC_Q_MGR_NOT_AVAILABLE);
		}
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		call(session -> null);
		return new MQQueue(this, queueName);
	}

	<T> T call(Work<T> work) throws MQException {
		lock.lock();
		try {
			if (!connected) {
				throw new MQException(MQConstants.MQRC_HCONN_ERROR);
			}
			return work.run(session);
		} catch (JMSException e) {
			throw new MQException(MQConstants.MQRC_CONNECTION_BROKEN);
		} finally {
			lock.unlock();
		}
	}

	public void disconnect() throws MQException {
		lock.lock();
		try {
			connected = false;
			connection.close();
		} catch (JMSException e) {
			// A broken connection is gone already.
		} finally {
			lock.unlock();
		}
	}

	public void close() throws MQException {
		disconnect();
	}
}
