package com.allerio.mq.queue.async;

import com.allerio.mq.queue.MessageEntity;
import com.allerio.mq.queue.async.config.ConfigUtil;
import com.allerio.mq.queue.async.config.QueueConfig;
import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnection;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.mq.jms.MQQueueSender;
import com.ibm.mq.jms.MQQueueSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMS方式实现读取队列，支持多线程
 * 
 */
public class AllerioJMSMutiImpl implements IQueueService {
	private static Logger logger = LoggerFactory
			.getLogger(AllerioJMSMutiImpl.class);
	/**
	 * Set by init; run reads host, port, channel and thread count from it, so an init overload
	 * must be called before run.
	 */
	private QueueConfig _config = null;
	/**
	 * One connection shared by all listener threads, each of which opens its own session on it.
	 * Null means not connected yet or torn down during reconnect.
	 */
	private volatile MQQueueConnection _connection = null;
	/**
	 * Every polling loop checks this on each pass. quit sets it.
	 */
	private volatile Boolean shutDown = false;
	private ExecutorService listenerService = null;
	private ConfigUtil xmlHelper;
	/**
	 * 创建JMS方式连接获取MQ
	 * 
	 * @param queueConfig
	 * @return
	 * @throws JMSException
	 * @throws Exception
	 */
	private static MQQueueConnection createQueueConnection(
			QueueConfig queueConfig) throws JMSException, Exception {
		// Only host, port and channel from the config are used here. The queue name is applied
		// later by the caller's session.
		MQQueueConnectionFactory connectionFactory = new MQQueueConnectionFactory();
		connectionFactory.setHostName(queueConfig.getHostName());
		connectionFactory.setPort(queueConfig.getPortNumber());
		connectionFactory.setChannel(queueConfig.getChannelName());
		// 客户端传输方式
		connectionFactory.setTransportType(1);
		MQQueueConnection connection = (MQQueueConnection) connectionFactory
				.createQueueConnection();
		// The connection is started before it is returned, so consumers on its sessions can
		// receive at once.
		connection.start();
		logger.debug("\u5df2\u83b7\u5f97IBM MQ\u8fde\u63a5.");
		return connection;
	}
	/**
	 * 停止监听，关闭消息队列
	 */
	public void quit() throws Exception {
		// Polling loops stop at their next check of this flag.
		shutDown = true;
		if (_connection != null)
			_connection.close();
		if (listenerService != null) {
			listenerService.shutdown();
			// Running listeners get up to 400 seconds to finish before they are forced to stop.
			if (!listenerService.awaitTermination(400, TimeUnit.SECONDS)) {
				if (listenerService.isShutdown()) {
					listenerService.shutdownNow();
				}
			}
		}
	}
	/**
	 * 执行接口方法
	 */
	public void run(final QueueCallback callback) {
		// 定义消息队列最大线程数
		int threadPool = _config.getNoOfThreads();
		listenerService = Executors.newFixedThreadPool(threadPool);
		// Blocks the caller, retrying every 5 seconds, until the first connection succeeds.
		// Listeners start only after that.
		while (_connection == null) {
			try {
				_connection = createQueueConnection(_config);
			} catch (Exception e) {
				logger.debug("\u83b7\u53d6MQ\u8fde\u63a5\u5931\u8d25\uff0c\u91cd\u8bd5\u8fde\u63a5......");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		// 执行线程，轮询方式获取消息
		for (int i = 0; i < threadPool; i++) {
			// One polling task per pool thread. Each task has its own listener and its own
			// callback clone.
			listenerService.execute(new Runnable() {
				private int delayTime = 10;
				/**
				 * The connection of this task's session, which reconnect replaces only if no other
				 * task has.
				 */
				private MQQueueConnection usedConnection = null;

				public void run() {
					MessageListener listener = new MessageListener();
					QueueCallback cb = callback.getClone();
					try {
						// Each task opens its own session because a JMS session is for use by one
						// thread at a time.
						usedConnection = _connection;
						MQQueueSession mqSession = (MQQueueSession) usedConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
						while (!shutDown) {
							if (mqSession != null && _connection != null) {
								// 异步轮询方式获取消息
								MessageEntity receivedMessage = listener.jmsReceiveMessage(
										_connection, mqSession, _config);
								if (receivedMessage != null)
									cb.onMessage(receivedMessage);
							} else {
								reconnect();
								return;
							}
							try {
								// Waits delayTime (10 ms) between polls, whether or not a message
								// arrived.
								Thread.sleep(delayTime);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}							
						}
						if (mqSession != null)
							mqSession.close();
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure in the session, the receive or the callback ends this loop
						// and hands over to reconnect.
						reconnect();
					}
				}

				// One task at a time, closes the connection of this task's session, unless another
				// task has replaced it already, retrying every 5 seconds while close fails. Then,
				// unless quit was called, it opens a new one, retrying every 5 seconds, and hands
				// this task to the pool again.
				private void reconnect() {
					logger.debug("MQ\u670d\u52a1\u5f02\u5e38\uff0c\u6b63\u5728\u91cd\u5efa\u8fde\u63a5......");
					synchronized (AllerioJMSMutiImpl.this) {
						while (_connection != null && _connection == usedConnection) {
							try {
								_connection.close();
								_connection = null;
							} catch (JMSException e) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
						}
						while (_connection == null && !shutDown) {
							try {
								_connection = createQueueConnection(_config);
								logger.debug("\u6210\u529f\u83b7\u53d6\u8fde\u63a5\uff0c\u72b6\u6001\u6062\u590d\u6b63\u5e38\u3002");
							} catch (Exception e) {
								logger.debug("\u65e0\u6cd5\u83b7\u53d6MQ\u8fde\u63a5\uff0c\u7b49\u5f85......");
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
						}
					}
					// 继续遗留task: it runs again on the pool, with a session on the new connection.
					if (!shutDown)
						listenerService.execute(this);
				}

			});
		}
	}

	/**
	 * 发送消息给第三方公共队列 对队列达成接口发送信息
	 * 
	 * @param queueConfig 消息队列配置信息
	 * @param message
	 * @return
	 * @throws JMSException
	 * @throws Exception
	 */
	public static boolean sentToQueue(QueueConfig queueConfig, String message)
			throws JMSException, Exception {

		boolean isSuccess = false;
		MQQueueConnection connection = null;
		MQQueueSession session = null;

		// 建立连接
		while (connection == null) {
			// The loop repeats only while null comes back. A connect failure throws straight to
			// the caller without retry.
			connection = createQueueConnection(queueConfig);
		}
		try {
			session = (MQQueueSession) connection.createQueueSession(false,
					Session.AUTO_ACKNOWLEDGE);
			MQQueue mqQueue = (MQQueue) session.createQueue(queueConfig
					.getQueueName());
			MQQueueSender queueSender = (MQQueueSender) session
					.createSender(mqQueue);

			TextMessage inputMsg = session.createTextMessage();

			inputMsg.setText(message);
			// Reply-to points at the same queue the message is sent to.
			inputMsg.setJMSReplyTo(mqQueue);
			queueSender.send(inputMsg);

			session.close();
			// Reached only after send returns. Any failure throws instead of returning false.
			isSuccess = true;
		} finally {
			if (connection != null)
				connection.close();
			if (session != null)
				session.close();
		}

		return isSuccess;
	}

	/**
	 * 发队列
	 * 
	 * @param queueConfig 消息队列配置信息
	 * @param message
	 * @param msgId
	 * @return
	 * @throws JMSException
	 * @throws Exception
	 */
	public static boolean sendById(QueueConfig queueConfig, String message,
			String msgId) throws JMSException, Exception {

		boolean isSuccess = false;
		MQQueueConnection connection = null;
		MQQueueSession session = null;

		while (connection == null) {
			connection = createQueueConnection(queueConfig);
		}

		try {
			session = (MQQueueSession) connection.createQueueSession(false,
					Session.AUTO_ACKNOWLEDGE);
			MQQueue mqQueue = (MQQueue) session.createQueue(queueConfig
					.getQueueName());

			MQQueueSender queueSender = (MQQueueSender) session
					.createSender(mqQueue);

			ObjectMessage mqMessage = session.createObjectMessage();

			// The provider gives every message its own ID on send, so the given ID goes into the
			// correlation ID, as in AllerioQueueAbstract.sendMessageById.
			mqMessage.setJMSCorrelationID(msgId);
			mqMessage.setJMSReplyTo(mqQueue);

			mqMessage.setObject(message);
			queueSender.send(mqMessage);

			session.close();
			isSuccess = true;
		} finally {
			if (connection != null)
				connection.close();
			if (session != null)
				session.close();
		}

		return isSuccess;
	}

	/**
	 * 从配置文件中获取队列配置信息
	 * @param gateKeeper 设置标识符
	 * @param queueName 队列名称
	 */
	public QueueConfig init(String gateKeeper, String queueName) {
		// Reads the environment named by gateKeeper from the XML config and looks up the queue by
		// the given key. The thread count is not set here.
		QueueConfig configBean = new QueueConfig();
		xmlHelper = new ConfigUtil();
		xmlHelper.setEnvironment(gateKeeper);
		xmlHelper.parseXML();
		configBean.setHostName(xmlHelper.getHostName());
		configBean.setPortNumber(xmlHelper.getPortNumber());
		configBean.setChannelName(xmlHelper.getChannelName());
		configBean.setQueueName(xmlHelper.getQueueName(queueName));
		_config = configBean;
		return configBean;
	}

	/**
	 * 设置默认读取队列配置及最大线程数
	 * @param gateKeeper 设置标识符
	 * @param queueName 队列名称
	 * @param threadPoolNum 设置线程数
	 */
	public QueueConfig init(String gateKeeper, String queueName, int threadPoolNum) {
		// Uses the two-argument init, then sets the thread count that run uses as the pool size.
		_config = this.init(gateKeeper,queueName);
		_config.setNoOfThreads(threadPoolNum);
		return _config;
		
	}

	/**
	 * 单元测试主方法
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		AllerioJMSMutiImpl tool = new AllerioJMSMutiImpl();
		QueueConfig config = tool.init("QMGR.P01", "PS10028_0");

		try {
			AllerioJMSMutiImpl.sentToQueue(config, "bbbbbbbbbb");
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
