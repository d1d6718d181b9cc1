/*
 * Runs the MQ and JMS listener services against the broker and checks that each message reaches a
 * callback clone exactly once with one clone per thread, that a failing onMessage reaches
 * onException, that listeners keep working after a broker restart, and that quit stops them. The
 * callbacks write into shared lists that the test thread polls through await.
 */
package com.allerio.mq.queue.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allerio.mq.queue.MessageEntity;
import com.allerio.mq.queue.StandInTestBase;
import com.allerio.mq.queue.async.config.QueueConfig;
import com.allerio.mq.stub.StandInQueueManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * 监听与JMS发送测试，使用默认配置和替身队列管理器
 */
public class ListenerTest extends StandInTestBase {

	/**
	 * Synchronized because listener threads add while the test thread reads through await.
	 */
	private List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
	private List<Callback> clones = Collections.synchronizedList(new ArrayList<Callback>());

	/** Records what reaches each clone; the original is never handed a message. */
	private class Callback implements QueueCallback {
		private final boolean failing;
		/**
		 * Cleared only on clones made by getClone, so the assertion in onMessage catches a message
		 * handed to the callback given to run.
		 */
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

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more so a condition
	 * never met fails as an assertion.
	 */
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
		// 1500 ms is three times MessageListener's 500 ms wait, time for a listener still running
		// to take the message; the get with wait 0 then throws 2033 if one did.
		Thread.sleep(1500);
		assertEquals(msgId, tools.getMsg(queueManager, "PS10028", 0).getMsgId());
	}

	/** Stops the stand-in, takes the given step while it is down, then starts it again. */
	private void outage(Callable<?> whileDown) throws Exception {
		broker.stop();
		broker.waitUntilStopped();
		whileDown.call();
		// Same port, so the listeners' configuration still reaches it; replacing the static field
		// lets the class teardown stop this broker.
		broker = StandInQueueManager.start(1414);
		// The old connection went down with the broker, so the test reconnects for its own puts.
		queueManager = tools.connect("QMGR.P01");
	}

	/** The listeners go on after the queue manager comes back, and a quit during a later outage stops them. */
	private void assertReconnectsAndQuits(IQueueService service) throws Exception {
		service.run(new Callback(false));
		tools.putMsg(queueManager, "PS10028", "before");
		await(() -> received.size() == 1);
		// Nothing is done while down, so the listeners must reconnect by themselves to receive
		// "after".
		outage(() -> null);
		tools.putMsg(queueManager, "PS10028", "after");
		await(() -> received.size() == 2);
		assertEquals("after", received.get(1));
		outage(() -> {
			// The quit comes while the broker is down, so it must stop listeners that cannot reach
			// it; assertStopped then checks they take nothing after the restart.
			Thread.sleep(1500);
			service.quit();
			return null;
		});
		assertStopped(service);
	}

	/** Each text of "消息0" to "消息9" reached the callback once. */
	private void assertEachOnce() throws InterruptedException {
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			expected.add("消息" + i);
		}
		// At least ten, then the sorted lists must match, so a lost message or a second delivery
		// of one fails the check.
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
		// Two threads were asked for, so getClone must have been called twice.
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

	@Test(timeout = 60000)
	public void mqListenersGoOnAfterTheQueueManagerComesBack() throws Exception {
		AllerioMQMutiImpl impl = new AllerioMQMutiImpl();
		impl.init("QMGR.P01", "PS10028_1", 2);
		assertReconnectsAndQuits(impl);
	}

	@Test
	public void jmsListenerHandsEachSentMessageOnce() throws Exception {
		AllerioJMSMutiImpl impl = new AllerioJMSMutiImpl();
		impl.init("QMGR.P01", "PS10028_1", 2);
		impl.run(new Callback(false));
		// A second instance only reads the send configuration of node PS10028_0; the listeners
		// read node PS10028_1.
		QueueConfig config = new AllerioJMSMutiImpl().init("QMGR.P01", "PS10028_0");
		for (int i = 0; i < 10; i++) {
			AllerioJMSMutiImpl.sentToQueue(config, "消息" + i);
		}
		assertEachOnce();
		assertEquals(2, clones.size());
		assertStopped(impl);
	}

	@Test(timeout = 60000)
	public void jmsListenersGoOnAfterTheQueueManagerComesBack() throws Exception {
		AllerioJMSMutiImpl impl = new AllerioJMSMutiImpl();
		impl.init("QMGR.P01", "PS10028_1", 2);
		assertReconnectsAndQuits(impl);
	}

	@Test
	public void sendByIdSendsOnceWithTheIdAsCorrelationId() throws Exception {
		// Three copies of 16 hex digits make 48, the hex form of a 24-byte ID, which getMsgById
		// below must match.
		String id = "0123456789ABCDEF".repeat(3);
		AllerioJMSMutiImpl.sendById(new AllerioJMSMutiImpl().init("QMGR.P01", "PS10028_0"), "对象消息", id);
		assertEquals("对象消息", tools.getMsgById(queueManager, "PS10028", id, 1));
		assertEmpty();
	}

	@Test
	public void mainSendsToTheQueueOfItsNode() throws Exception {
		AllerioJMSMutiImpl.main(new String[0]);
		assertEquals("bbbbbbbbbb", tools.getMsg(queueManager, "PS10028", 1).getMsg());
	}
}
