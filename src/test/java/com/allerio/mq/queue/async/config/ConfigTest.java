/*
 * Reads the queue configuration through the init methods, from a file given by path and from the
 * default classpath file, and checks that the chosen environment and node decide each value.
 */
package com.allerio.mq.queue.async.config;

import static org.junit.Assert.assertEquals;

import com.allerio.mq.queue.async.AllerioMQMutiImpl;
import com.allerio.mq.queue.async.AllerioSingleImpl;

import org.junit.Test;

/**
 * 配置读取测试
 */
public class ConfigTest {

	/**
	 * A plain path, so it resolves against the working directory of the test run rather than the
	 * classpath.
	 */
	private static final String FILE = "src/test/resources/two-environments.xml";

	@Test
	public void configFileGivenByPathGivesTheChosenEnvironment() {
		QueueConfig config = new AllerioSingleImpl().init(FILE, "QMGR.T01");
		assertEquals("localhost", config.getHostName());
		assertEquals(1415, config.getPortNumber());
		assertEquals("T01.SVRCONN", config.getChannelName());
		assertEquals("QMGR.T01", config.getQueueManager());
		assertEquals(1386, config.getCcsid());
		// The read charset is the CCSID held as text, which MessageListener turns back into a
		// number with Integer.valueOf.
		assertEquals("1386", config.getQueueReadCharset());
	}

	@Test
	public void listenerInitReadsTheFileAndTheNode() {
		AllerioMQMutiImpl impl = new AllerioMQMutiImpl();
		QueueConfig config = impl.init(FILE, "QMGR.T01", "ORDER_0");
		assertEquals("ORDER.T01", config.getQueueName());
		assertEquals(1415, config.getPortNumber());
		// Re-initialising the same instance with another environment gives that environment's
		// values, and the fourth argument sets the thread count.
		config = impl.init(FILE, "QMGR.P01", "ORDER_0", 3);
		assertEquals("ORDER.P01", config.getQueueName());
		assertEquals(3, config.getNoOfThreads());
	}

	@Test
	public void defaultConfigurationIsReadWithoutAFile() {
		QueueConfig config = new AllerioMQMutiImpl().init("QMGR.P01", "PS10028_0");
		assertEquals("127.0.0.1", config.getHostName());
		assertEquals(1414, config.getPortNumber());
		assertEquals("PS10028.REQ", config.getQueueName());
	}
}
