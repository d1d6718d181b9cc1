/*
 * Reads one configured queue with several polling tasks on the native MQ client and keeps them
 * running across broker failures. An init overload fills the shared QueueConfig from the XML
 * helper. run(callback) starts a thread whose run() opens a shared queue manager, retrying every 3
 * seconds, and submits one polling task per configured thread. Each task reads through the shared
 * manager and QueueManage and passes messages that have an ID to its own callback clone. On errors
 * a task reconnects under the instance lock, so only one task replaces the manager. quit sets
 * shutDown, which the polling and reconnect loops check, then tears down the manager and the pool.
 */
package com.allerio.mq.queue.async;

import com.allerio.mq.queue.AllerioQueueAbstract;
import com.allerio.mq.queue.MessageEntity;
import com.allerio.mq.queue.QueueManage;
import com.allerio.mq.queue.async.config.ConfigUtil;
import com.allerio.mq.queue.async.config.QueueConfig;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 由com.ibm.mq.MQQueueManager实现的多线程读取队列接口
 * 
 */
public class AllerioMQMutiImpl extends AllerioQueueAbstract implements
		IQueueService, Runnable {
	private static Logger logger = LoggerFactory
			.getLogger(AllerioMQMutiImpl.class);
	/**
	 * Set by each init overload; run() reads the pool size from it, and every read and reconnect
	 * uses it.
	 */
	private QueueConfig _config = null;
	/**
	 * Handed to testTask by run(); each task calls getClone() once and delivers only to that copy.
	 */
	private QueueCallback callback;
	/**
	 * Shared by all tasks and replaced only by run() at start or inside the synchronized reconnect
	 * block; volatile so tasks reading it without the lock see a new manager.
	 */
	private volatile MQQueueManager _mqQueueManager = null;
	/**
	 * Recreated on every connect. Listeners reconnect when it is null.
	 */
	QueueManage _queueManage;
	/**
	 * Written by quit and read without a lock by the polling and reconnect loops, hence volatile.
	 */
	private volatile Boolean shutDown = false;
	private ExecutorService listenerService = null;
	private ConfigUtil xmlHelper;

	public AllerioMQMutiImpl() {

	}

	public AllerioMQMutiImpl(final QueueCallback callback) {
		this.callback = callback;
	}

	/**
	 * 创建MQ连接，获取MQQueueManager
	 * 
	 * @param queueConfig
	 *            消息队列配置信息
	 * @return MQQueueManager
	 * @throws JMSException
	 * @throws Exception
	 */
	private MQQueueManager createQueueConnection(QueueConfig queueConfig)
			throws JMSException, Exception {
		// A new QueueManage is assigned before connecting, so after a failed connect the field
		// holds the new object while the manager stays null.
		_queueManage = new QueueManage();
		MQQueueManager connection = connectMQ(queueConfig);
		logger.debug("\u5df2\u521b\u5efa MQ\u8fde\u63a5.");
		return connection;
	}

	/**
	 * 停止监听，关闭消息队列
	 * 
	 * @throws Exception
	 */
	public void quit() throws Exception {
		// Set first so that tasks coming back from a failed read stop reconnecting and leave their
		// loops.
		shutDown = true;
		// The manager is disconnected before it is closed. During a reconnect there is none.
		if (_mqQueueManager != null) {
			disconnectMQ(_mqQueueManager);
			_mqQueueManager.close();
		}
		if (listenerService != null) {
			// Waits up to 400 seconds for the tasks to leave their loops; shutdownNow is reached
			// only if that wait times out.
			listenerService.shutdown();
			if (!listenerService.awaitTermination(400, TimeUnit.SECONDS)) {
				if (listenerService.isShutdown()) {
					listenerService.shutdownNow();
				}
			}
		}
	}

	/**
	 * 执行接口方法
	 * 
	 * @param callback
	 *            队列回调方法
	 */
	public void run(final QueueCallback callback) {
		// The callback is stored and the pool set up on a new thread, so this call returns at once
		// even while the first connect is still retrying.
		this.callback = callback;
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public QueueConfig init(String gateKeeper, String queueName) {
		QueueConfig configBean = new QueueConfig();
		xmlHelper = new ConfigUtil();
		xmlHelper.setEnvironment(gateKeeper);
		xmlHelper.parseXML();
		configBean.setHostName(xmlHelper.getHostName());
		configBean.setPortNumber(xmlHelper.getPortNumber());
		configBean.setChannelName(xmlHelper.getChannelName());
		configBean.setQueueManager(xmlHelper.getQueueManager());
		configBean.setCcsid(xmlHelper.getCcsid());
		configBean.setQueueReadCharset(xmlHelper.getCharSet());
		configBean.setQueueName(xmlHelper.getQueueName(queueName));
		_config = configBean;
		return configBean;
	}
	
	/**
	 * Same as the two-argument init, but reads the named config file instead of the one ConfigUtil
	 * uses when none is set.
	 */
	public QueueConfig init(String configFile, String gateKeeper, String queueName) {
		QueueConfig configBean = new QueueConfig();
		xmlHelper = new ConfigUtil();
		xmlHelper.setConfigFile(configFile);
		xmlHelper.setEnvironment(gateKeeper);
		xmlHelper.parseXML();
		configBean.setHostName(xmlHelper.getHostName());
		configBean.setPortNumber(xmlHelper.getPortNumber());
		configBean.setChannelName(xmlHelper.getChannelName());
		configBean.setQueueManager(xmlHelper.getQueueManager());
		configBean.setCcsid(xmlHelper.getCcsid());
		configBean.setQueueReadCharset(xmlHelper.getCharSet());
		configBean.setQueueName(xmlHelper.getQueueName(queueName));
		_config = configBean;
		return configBean;
	}

	/**
	 * Builds the config through init(gateKeeper, queueName), which also stores it in _config, then
	 * sets the pool size on that same object.
	 */
	public QueueConfig init(String gateKeeper, String queueName,int threadPoolNum) {
		_config = this.init(gateKeeper,queueName);
		_config.setNoOfThreads(threadPoolNum);
		return _config;
	}
	
	/**
	 * Same fields as the three-argument file overload plus the pool size, which run() uses as the
	 * thread count.
	 */
	public QueueConfig init(String configFile, String gateKeeper, String queueName,int threadPoolNum) {
		QueueConfig configBean = new QueueConfig();
		xmlHelper = new ConfigUtil();
		xmlHelper.setConfigFile(configFile);
		xmlHelper.setEnvironment(gateKeeper);
		xmlHelper.parseXML();
		configBean.setHostName(xmlHelper.getHostName());
		configBean.setPortNumber(xmlHelper.getPortNumber());
		configBean.setChannelName(xmlHelper.getChannelName());
		configBean.setQueueManager(xmlHelper.getQueueManager());
		configBean.setCcsid(xmlHelper.getCcsid());
		configBean.setQueueReadCharset(xmlHelper.getCharSet());
		configBean.setQueueName(xmlHelper.getQueueName(queueName));
		configBean.setNoOfThreads(threadPoolNum);
		_config = configBean;
		return configBean;
	}
	

	/**
	 * Submits one polling task to exec; it runs until quit sets shutDown, then returns TRUE.
	 */
	public void testTask(ExecutorService exec, final int timeout,
			final QueueCallback callback) {
		exec.submit(new Callable<Boolean>() {
			private int delayTime = 200;
			/**
			 * The manager of this task's last read, which reconnect replaces only if no other task
			 * has.
			 */
			private MQQueueManager usedQueueManager = null;

			public Boolean call() {
				QueueCallback cb = callback.getClone();
				// 2033：队列中无可用消息
				MQException.logExclude(MQConstants.MQRC_NO_MSG_AVAILABLE);
				MessageListener listener = new MessageListener();
				MessageEntity receivedMessage = null;
				String messageId = null;
				String correlationId = null;
				String messageBody = null;
				while (!shutDown) {
					try {
						// The manager is sampled before each read, so reconnect can tell whether
						// the one this task used is still the shared one.
						usedQueueManager = _mqQueueManager;
						// A null manager or QueueManage means another task is reconnecting or a
						// connect failed; reconnect then waits on the lock and connects only if
						// still needed.
						if (_queueManage == null
								|| usedQueueManager == null) {
							reconnect();
						} else {
							receivedMessage = listener.wmqReceiveMessage(
								_queueManage, usedQueueManager, _config);
							messageId = receivedMessage.getMsgId();
							correlationId = receivedMessage.getCorrelationId();
							messageBody = receivedMessage.getMsg();
							// Only messages that carry a message ID reach the callback.
							if (receivedMessage != null && receivedMessage.getMsgId() != null)
								cb.onMessage(receivedMessage);
						}
						Thread.sleep(delayTime);
					} catch (MQException mqEx) {
						// An empty queue (2033) just leads to the next poll; any other reason code
						// is logged with the IDs and body of the last message read, then the task
						// reconnects before reporting the error.
						if (mqEx.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE) {
							logger
									.debug(
											"MQ\u5f02\u5e38:[{}]\uff0cmessageId:{}\uff0ccorrelationId:{}\uff0c\u6d88\u606f\u4f53:{}\u3002",
											mqEx.getMessage(), messageId,
											correlationId, messageBody);
							reconnect();
							cb.onException(mqEx);
						}
					} catch (RuntimeException rEx) {
						// Runtime errors are reported without a reconnect, and the loop polls
						// again.
						cb.onException(rEx);
					} catch (EOFException eofEx) {
						logger.debug(eofEx.getMessage());
						reconnect();
						cb.onException(eofEx);
					} catch (IOException ioException) {
						logger.debug(ioException.getMessage());
						reconnect();
						cb.onException(ioException);
					} catch (InterruptedException threadInterruptExc) {
						logger.debug(threadInterruptExc.getMessage());
						reconnect();
						cb.onException(threadInterruptExc);
					} catch (Exception e) {
						logger.debug(e.getMessage());
						reconnect();
						cb.onException(e);
					}
				}
				return Boolean.TRUE;
			}

			// Waits 500 ms, then, one task at a time, disconnects the manager this task read with,
			// unless another task has replaced it already, retrying until that succeeds. After that
			// it connects again, unless quit was called, and returns to the polling loop in call().
			public void reconnect() {
				logger.debug("MQ\u670d\u52a1\u5f02\u5e38\uff0c\u6b63\u5728\u91cd\u5efa\u8fde\u63a5......");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					logger.debug(e1.getMessage());
					reconnect();
				}
				// Reconnects run one at a time on the instance lock. For example, tasks A and B
				// both read manager M; A disconnects M and connects N, then B enters, sees N
				// instead of M, skips the disconnect and returns at once.
				synchronized (AllerioMQMutiImpl.this) {
					while (_mqQueueManager != null && _mqQueueManager == usedQueueManager) {
						try {
							_mqQueueManager.disconnect();
							_mqQueueManager = null;
						} catch (Exception e) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								logger.debug(e1.getMessage());
								reconnect();
							}
						}
					}
					// Retries every 500 ms until a connect succeeds or quit is called;
					// createQueueConnection also replaces _queueManage.
					while (_mqQueueManager == null && !shutDown) {
						try {
							_mqQueueManager = createQueueConnection(_config);
							logger.debug("\u6210\u529f\u83b7\u53d6\u8fde\u63a5\uff0c\u72b6\u6001\u6062\u590d\u6b63\u5e38\u3002");
							// 连接恢复后重新进入轮询
						} catch (Exception e) {
							logger.debug("\u65e0\u6cd5\u83b7\u53d6MQ\u8fde\u63a5\uff0c\u7b49\u5f85......");
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								logger.debug(e1.getMessage());
								reconnect();
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void run() {
		// 定义消息队列轮询延时，单位：毫秒
		int timeout = 300;
		// 定义消息队列最大线程数
		// The pool size comes from the config, so init must have run first.
		int threadPool = _config.getNoOfThreads();
		// A fixed pool of exactly noOfThreads, so each task submitted below gets its own thread.
		listenerService = Executors.newFixedThreadPool(threadPool);

		// Blocks this thread, retrying every 3 seconds, until the first connect succeeds, so no
		// task starts without a shared manager.
		while (_mqQueueManager == null) {
			try {
				_mqQueueManager = createQueueConnection(_config);
			} catch (Exception e) {
				e.printStackTrace();
				logger.info("\u83b7\u53d6MQ\u8fde\u63a5\u5931\u8d25\uff0c\u91cd\u8bd5\u8fde\u63a5......");
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Start a listener for each thread
		for (int i = 0; i < threadPool; i++) {
			// Each call submits one task; all tasks share _mqQueueManager and _queueManage.
			testTask(listenerService, timeout, callback);
		}
	}
}
