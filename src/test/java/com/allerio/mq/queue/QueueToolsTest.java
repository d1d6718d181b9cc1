/*
 * Exercises QueueTools against the broker that StandInTestBase starts: puts, gets and browses in
 * order or by message ID, the forms with a suffix argument, and a single send through
 * AllerioSingleImpl. Each test gets a fresh connection, and assertEmpty checks that a test leaves
 * nothing on the queue for the next.
 */
package com.allerio.mq.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allerio.mq.queue.async.AllerioMQMutiImpl;
import com.allerio.mq.queue.async.AllerioSingleImpl;
import com.allerio.mq.queue.async.config.QueueConfig;
import com.ibm.mq.MQException;

import org.junit.Test;

/**
 * 发送、读取、浏览测试，使用默认配置和替身队列管理器
 */
public class QueueToolsTest extends StandInTestBase {

	/**
	 * 24 repetitions of a two-digit hex pair give 48 hex digits, which parse to the 24 bytes of an
	 * MQ message ID.
	 */
	private static final String ID_A = "AB".repeat(24);
	private static final String ID_B = "CD".repeat(24);

	@Test
	public void putThenGetTakesTheMessage() throws Exception {
		String msgId = tools.putMsg(queueManager, "PS10028", "你好，队列");
		MessageEntity entity = tools.getMsg(queueManager, "PS10028", 1);
		assertEquals("你好，队列", entity.getMsg());
		assertEquals(msgId, entity.getMsgId());
		assertEmpty();
	}

	@Test
	public void nullMessagePutsNothing() throws Exception {
		assertNull(tools.putMsg(queueManager, "PS10028", null));
		// The form with an ID answers false rather than throwing when there is no text.
		assertEquals(false, tools.putMsgWithId(queueManager, "PS10028", null, ID_A));
		assertEmpty();
	}

	@Test
	public void signFormsUseTheGivenSuffix() throws Exception {
		// The put goes through suffix "0" and the get through suffix "1", yet the test expects
		// both to reach the same message.
		String msgId = tools.putMsg(queueManager, "PS10028", "0", "sign");
		assertEquals(msgId, tools.getMsg(queueManager, "PS10028", "1", 1).getMsgId());
		assertTrue(tools.putMsgWithId(queueManager, "PS10028", "0", "sign by id", ID_A));
		assertEquals("sign by id", tools.getMsgById(queueManager, "PS10028", "1", ID_A, 1));
	}

	@Test
	public void getByIdTakesOnlyTheMatchingMessage() throws Exception {
		tools.putMsgWithId(queueManager, "PS10028", "first", ID_A);
		tools.putMsgWithId(queueManager, "PS10028", "second", ID_B);
		assertEquals("second", tools.getMsgById(queueManager, "PS10028", ID_B, 1));
		// An ID nobody put, with wait 0, gives null here instead of the 2033 exception that getMsg
		// throws on an empty queue.
		assertNull(tools.getMsgById(queueManager, "PS10028", "EF".repeat(24), 0));
		assertEquals("first", tools.getMsgById(queueManager, "PS10028", ID_A, 1));
		assertEmpty();
		tools.disconnect(queueManager);
		try {
			tools.getMsgById(queueManager, "PS10028", ID_A, 0);
			fail("no error from a disconnected queue manager");
		} catch (MQException e) {
			assertEquals(2018, e.getReason());
		}
	}

	@Test
	public void browseLeavesTheMessage() throws Exception {
		String msgId = tools.putMsg(queueManager, "PS10028", "浏览");
		assertEquals(msgId, tools.browseMsg(queueManager, "PS10028_0", 1).getMsgId());
		assertEquals("浏览", tools.browseMsg(queueManager, "PS10028_0", 1).getMsg());
		tools.putMsgWithId(queueManager, "PS10028", "browse by id", ID_B);
		assertEquals("browse by id", tools.browseMsgById(queueManager, "PS10028_0", ID_B, 1));
		// Both messages are still there after the browses, and the get without an ID takes the
		// older one first.
		assertEquals(msgId, tools.getMsg(queueManager, "PS10028", 1).getMsgId());
		assertEquals("browse by id", tools.getMsgById(queueManager, "PS10028", ID_B, 1));
	}

	@Test(timeout = 30000)
	public void singleImplSendReturnsAnIdThatPutMsgWithIdTakes() throws Exception {
		AllerioSingleImpl single = new AllerioSingleImpl();
		QueueConfig config = new AllerioMQMutiImpl().init("QMGR.P01", "PS10028_0");
		// Counted before the send, so the check below shows the send closed the connection it
		// opened, whatever else the fixture holds.
		int connections = broker.getTransportConnectors().get(0).getConnections().size();
		String msgId = single.sendMessage(config, "单条发送");
		// The send closes the connection it opened.
		Thread.sleep(500);
		assertEquals(connections, broker.getTransportConnectors().get(0).getConnections().size());
		MessageEntity entity = tools.getMsg(queueManager, "PS10028", 1);
		assertEquals("单条发送", entity.getMsg());
		assertEquals(msgId, entity.getMsgId());
		// The ID that sendMessage returns is accepted by putMsgWithId and found again by
		// getMsgById.
		tools.putMsgWithId(queueManager, "PS10028", "reply", msgId);
		assertEquals("reply", tools.getMsgById(queueManager, "PS10028", msgId, 1));
		// With the port set to 1, where the broker does not listen, the send must fail with reason
		// 2059.
		config.setPortNumber(1);
		try {
			single.sendMessage(config, "无人接收");
			fail("no error without a queue manager");
		} catch (MQException e) {
			assertEquals(2059, e.getReason());
		}
	}
}
