/*
 * Starts one broker on port 1414 per test class and connects a fresh QMGR.P01 queue manager around
 * each test, so subclasses share the broker and its queues but not the connection.
 */
package com.allerio.mq.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.allerio.mq.stub.StandInQueueManager;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * 测试基类：启动替身队列管理器，并按默认配置连接
 */
public abstract class StandInTestBase {

	/**
	 * Static so the class-level start and stop reach it; ListenerTest.outage replaces it with a
	 * restarted broker, which the teardown after the class then stops.
	 */
	protected static BrokerService broker;
	protected QueueTools tools = new QueueTools();
	protected MQQueueManager queueManager;

	@BeforeClass
	public static void startQueueManager() throws Exception {
		broker = StandInQueueManager.start(1414);
	}

	@AfterClass
	public static void stopQueueManager() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
	}

	@Before
	public void connect() throws Exception {
		queueManager = tools.connect("QMGR.P01");
	}

	@After
	public void disconnect() throws Exception {
		tools.disconnect(queueManager);
	}

	protected void assertEmpty() throws Exception {
		try {
			// Wait 0 makes the get fail at once; reason 2033 is MQRC_NO_MSG_AVAILABLE, so a
			// message or any other error fails the check.
			tools.getMsg(queueManager, "PS10028", 0);
			fail("queue not empty");
		} catch (MQException e) {
			assertEquals(2033, e.getReason());
		}
	}
}
