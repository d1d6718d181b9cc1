package com.allerio.mq.queue.async;

import com.allerio.mq.queue.MessageEntity;
import com.allerio.mq.queue.QueueManage;
import com.allerio.mq.queue.async.config.QueueConfig;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.internal.HexString;
import com.ibm.mq.jms.MQQueueConnection;
import com.ibm.mq.jms.MQQueueSession;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.QueueReceiver;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息监听器，每个监听线程一个实例
 * <p>Takes the next message from the configured queue, through the MQ classes for Java or through JMS.
 */
public class MessageListener {

	private static Logger logger = LoggerFactory.getLogger(MessageListener.class);

	/**
	 * 等待消息的时间，单位：毫秒
	 */
	private static final int WAIT_INTERVAL = 500;
	/**
	 * Receiver on this listener's JMS session, opened on the first pass.
	 */
	private QueueReceiver receiver;

	/**
	 * MQ方式读取消息<br>
	 * @param queueManage 本连接的队列句柄
	 * @param queueManager MQ管理器
	 * @param config 队列配置信息
	 * @return 消息实体
	 * @throws MQException 无消息时原因码为2033
	 * @throws IOException
	 */
	public MessageEntity wmqReceiveMessage(QueueManage queueManage, MQQueueManager queueManager, QueueConfig config) throws MQException, IOException {
		MQMessage message = new MQMessage();
		// Read in the configured charset.
		message.characterSet = Integer.valueOf(config.getQueueReadCharset());
		MQGetMessageOptions getMsgOpt = new MQGetMessageOptions();
		getMsgOpt.options = MQConstants.MQGMO_WAIT + MQConstants.MQGMO_FAIL_IF_QUIESCING + MQConstants.MQGMO_CONVERT;
		getMsgOpt.waitInterval = WAIT_INTERVAL;
		queueManage.getQueue(queueManager, config.getQueueName()).get(message, getMsgOpt);
		MessageEntity messageEntity = new MessageEntity();
		messageEntity.setMsg(message.readStringOfByteLength(message.getMessageLength()));
		messageEntity.setMsgId(HexString.hexString(message.messageId));
		messageEntity.setCorrelationId(HexString.hexString(message.correlationId));
		logger.debug("Received message {}", messageEntity.getMsgId());
		return messageEntity;
	}

	/**
	 * JMS方式读取消息<br>
	 * @param connection JMS连接
	 * @param session 本线程的JMS会话
	 * @param config 队列配置信息
	 * @return 消息实体，无消息时返回null
	 * @throws JMSException
	 */
	public MessageEntity jmsReceiveMessage(MQQueueConnection connection, MQQueueSession session, QueueConfig config) throws JMSException {
		if (receiver == null) {
			receiver = session.createReceiver(session.createQueue(config.getQueueName()));
		}
		Message message = receiver.receive(WAIT_INTERVAL);
		if (message == null) {
			return null;
		}
		MessageEntity messageEntity = new MessageEntity();
		// An object message is handed on as the text of its object.
		messageEntity.setMsg(message instanceof TextMessage ? ((TextMessage) message).getText() : String.valueOf(((ObjectMessage) message).getObject()));
		messageEntity.setMsgId(message.getJMSMessageID());
		messageEntity.setCorrelationId(message.getJMSCorrelationID());
		logger.debug("Received message {}", messageEntity.getMsgId());
		return messageEntity;
	}
}
