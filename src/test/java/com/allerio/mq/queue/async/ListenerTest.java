package com.allerio.mq.queue.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allerio.mq.queue.MessageEntity;
import com.allerio.mq.queue.StandInTestBase;
import com.allerio.mq.queue.async.config.QueueConfig;
import com.allerio.mq.stub.StandInQueueManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * 监听与JMS发送测试，使用默认配置和替身队列管理器
 */
public class ListenerTest extends StandInTestBase {

	private List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
	private List<Callback> clones = Collections.synchronizedList(new ArrayList<Callback>());

	/** Records what reaches each clone; the original is never handed a message. */
	private class Callback implements QueueCallback {
		private final boolean failing;
		private boolean original = true;

		Callback(boolean failing) {
			this.failing = failing;
		}

		public void onMessage(MessageEntity message) {
			assertTrue(!original);
			received.add(message.getMsg());
			if (failing) throw new IllegalStateException("onMessage failed");
		}

		public void onException(Exception e) {
			failures.add(e);
		}

		public QueueCallback getClone() {
			Callback clone = new Callback(failing);
			clone.original = false;
			clones.add(clone);
			return clone;
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** After quit a message stays on the queue. */
	private void assertStopped(IQueueService service) throws Exception {
		service.quit();
		String msgId = tools.putMsg(queueManager, "PS10028", "after quit");
		Thread.sleep(1500);
		assertEquals(msgId, tools.getMsg(queueManager, "PS10028", 0).getMsgId());
	}

	/** Each text of "消息0" to "消息9", and the extra ones given, reached the callback once. */
	private void assertEachOnce(String... extra) throws InterruptedException {
		List<String> expected = new ArrayList<String>(Arrays.asList(extra));
		for (int i = 0; i < 10; i++) {
			expected.add("消息" + i);
		}
		await(() -> received.size() >= expected.size());
		List<String> got = new ArrayList<String>(received);
		Collections.sort(expected);
		Collections.sort(got);
		assertEquals(expected, got);
	}

	@Test
	public void mqListenerHandsEachMessageOnceToAClonePerThread() throws Exception {
		AllerioMQMutiImpl impl = new AllerioMQMutiImpl();
		impl.init("QMGR.P01", "PS10028_1", 2);
		impl.run(new Callback(false));
		for (int i = 0; i < 10; i++) {
			tools.putMsg(queueManager, "PS10028", "消息" + i);
		}
		assertEachOnce();
		assertEquals(2, clones.size());
		assertStopped(impl);
	}

	@Test
	public void mqListenerPassesAnOnMessageFailureToOnException() throws Exception {
		AllerioMQMutiImpl impl = new AllerioMQMutiImpl();
		impl.init("QMGR.P01", "PS10028_1");
		impl.run(new Callback(true));
		tools.putMsg(queueManager, "PS10028", "fails");
		await(() -> !failures.isEmpty());
		assertEquals("onMessage failed", failures.get(0).getMessage());
		impl.quit();
	}

	@Test
	public void mqListenerGoesOnAfterTheQueueManagerComesBack() throws Exception {
		AllerioMQMutiImpl impl = new AllerioMQMutiImpl();
		impl.init("QMGR.P01", "PS10028_1");
		impl.run(new Callback(false));
		tools.putMsg(queueManager, "PS10028", "before");
		await(() -> received.size() == 1);
		broker.stop();
		broker.waitUntilStopped();
		broker = StandInQueueManager.start(1414);
		queueManager = tools.connect("QMGR.P01");
		tools.putMsg(queueManager, "PS10028", "after");
		await(() -> received.size() == 2);
		assertEquals("after", received.get(1));
		impl.quit();
	}

	@Test
	public void jmsListenerHandsEachSentMessageOnce() throws Exception {
		AllerioJMSMutiImpl impl = new AllerioJMSMutiImpl();
		impl.init("QMGR.P01", "PS10028_1", 2);
		impl.run(new Callback(false));
		QueueConfig config = new AllerioJMSMutiImpl().init("QMGR.P01", "PS10028_0");
		for (int i = 0; i < 10; i++) {
			AllerioJMSMutiImpl.sentToQueue(config, "消息" + i);
		}
		// sendById puts its object message twice.
		AllerioJMSMutiImpl.sendById(config, "对象消息", "ID:1");
		assertEachOnce("对象消息", "对象消息");
		assertEquals(2, clones.size());
		assertStopped(impl);
	}

	@Test
	public void mainSendsToTheQueueOfItsNode() throws Exception {
		AllerioJMSMutiImpl.main(new String[0]);
		assertEquals("bbbbbbbbbb", tools.getMsg(queueManager, "PS10028", 1).getMsg());
	}
}
