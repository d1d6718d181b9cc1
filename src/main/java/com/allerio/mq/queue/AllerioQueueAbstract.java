/*
 * Wraps the IBM MQ classes for Java for one config and its connections. init parses an XML config
 * into a QueueConfig and keeps the parser. connectMQ opens a queue manager from that QueueConfig,
 * and the put, get and browse methods turn a config node name into a queue name through the kept
 * parser. Each put, get or browse opens its queue, does one operation and closes the queue in a
 * finally block, so no queue handle outlives a call. Sending by id stores the given hex string as
 * the correlation id, which the by-id get and browse methods match on. init must run before any
 * queue operation.
 */
package com.allerio.mq.queue;

import com.allerio.mq.queue.async.config.ConfigUtil;
import com.allerio.mq.queue.async.config.QueueConfig;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.internal.HexString;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQ抽象类,
 * <p>提供connectMQ 和 disconnectMQ 以及基本的消息发送和接收方法，方便实现相关方法
 */
public abstract class AllerioQueueAbstract {

	private static Logger logger = LoggerFactory.getLogger(AllerioQueueAbstract.class);
	
	/**
	 * Set only by init and read by every queue operation for its queue name and character set, so
	 * those calls throw NullPointerException until init has run.
	 */
	private ConfigUtil xmlHelper; 
	
	/**
	 * 发送消息到MQ队列<br>
	 * @param queueManager MQ管理器，可以通过调用connectMQ方法获取
	 * @param xmlNodeName XML文件中节点名称
	 * @param message 消息内容
	 * @return 发送成功返回消息ID，消息为null时返回null
	 * @throws MQException
	 * @throws IOException
	 */
	public String sendMessage(MQQueueManager queueManager,String xmlNodeName,String message) throws MQException, IOException{
		// A null message returns before any queue is opened, so nothing is put.
		if(message == null) return null;
		String queueName = xmlHelper.getQueueName(xmlNodeName);
		//MQOO_OUTPUT | MQOO_FAIL_IF_QUIESCING
		int openOptions = MQConstants.MQOO_OUTPUT | MQConstants.MQOO_FAIL_IF_QUIESCING;
		MQQueue queue = null;
		String msgId = null;
		try{
			queue = queueManager.accessQueue(queueName, openOptions);
			MQMessage messageObj = new MQMessage();
			MQPutMessageOptions putMessageOpt = new MQPutMessageOptions();
			// MQPMO_NEW_MSG_ID makes the queue manager assign a fresh message id on put; after the
			// put it sits in messageObj.messageId, which is hex-encoded below as the return value.
			putMessageOpt.options = MQConstants.MQPMO_NEW_MSG_ID + MQConstants.MQPMO_FAIL_IF_QUIESCING;
			// The character set comes from the config as a string and is parsed as an integer
			// CCSID; a non-numeric value throws NumberFormatException before anything is put.
			messageObj.characterSet = Integer.valueOf(xmlHelper.getCharSet());
			messageObj.format = MQConstants.MQFMT_STRING;
			messageObj.writeString(message);
			queue.put(messageObj, putMessageOpt);
			msgId = HexString.hexString(messageObj.messageId);
		} finally {
			try{
				// Close failures are only printed, so an exception from put still reaches the
				// caller and a successful put still returns its id.
				if(queue!= null) queue.close();
			}catch (MQException e) {
				e.printStackTrace();
			}
		}
		return msgId;
	}
	
	/**
	 * 发送  带有消息ID的消息到MQ<br>
	 * @param queueManager MQ管理器，可以通过调用connectMQ方法获取
	 * @param xmlNodeName XML文件中节点名称
	 * @param msg 消息内容
	 * @param messageId 消息id
	 * @return 如果发送成功返回true
	 * @throws MQException
	 * @throws IOException
	 */
	public boolean sendMessageById(MQQueueManager queueManager,String xmlNodeName,String msg,String messageId) throws MQException, IOException{
		// A null message gives false without opening the queue.
		if(msg == null) return false;
		boolean isSuccess = false;
		String qName = xmlHelper.getQueueName(xmlNodeName);
		int openOptions = MQConstants.MQOO_OUTPUT | MQConstants.MQOO_FAIL_IF_QUIESCING;
		MQQueue queue = null;
		try{
			queue = queueManager.accessQueue(qName, openOptions);
			MQMessage message = new MQMessage();
			MQPutMessageOptions putMessageOpt = new MQPutMessageOptions();
			putMessageOpt.options = MQConstants.MQPMO_NEW_MSG_ID + MQConstants.MQPMO_FAIL_IF_QUIESCING;
			message.format = MQConstants.MQFMT_STRING;
			message.characterSet = Integer.valueOf(xmlHelper.getCharSet());
			message.writeString(msg);
			// The caller's hex id goes into the correlation id, not the message id, so a reader
			// can match it with MQMO_MATCH_CORREL_ID, as recievMessageById does; the message id
			// itself is still newly generated.
			message.correlationId = HexString.parseHex(messageId);
			queue.put(message, putMessageOpt);
			// Reached only when put returns normally; failures throw instead, so false comes back
			// only for a null message.
			isSuccess = true;
		} finally {
			try{
				if(queue!=null)queue.close();
			}catch (MQException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	/**
	 * 从指定队列读取消息<br>
	 * @param queueManager MQ管理器，可以通过调用connectMQ方法获取
	 * @param xmlNodeName XML文件中节点名称
	 * @param waitInterval 等待时间
	 * @return 队列中消息内容
	 * @throws MQException
	 * @throws IOException
	 */
	public MessageEntity recievMessage(MQQueueManager queueManager,String xmlNodeName,int waitInterval) throws MQException, IOException{
		String queueName = xmlHelper.getQueueName(xmlNodeName);
		MessageEntity messageEntity = null;
		String msg = null;
		int openOptions = MQConstants.MQOO_INPUT_AS_Q_DEF + MQConstants.MQOO_FAIL_IF_QUIESCING;
		MQQueue queue = null;
		try{
			queue = queueManager.accessQueue(queueName, openOptions);
			MQMessage message = new MQMessage();
			message.characterSet = Integer.valueOf(xmlHelper.getCharSet());
			MQGetMessageOptions getMsgOpt = new MQGetMessageOptions();
			//(默认)当没有消息时，等待一定时间读取第一条消息
			waitInterval = waitInterval*1000;
			getMsgOpt.options |= MQConstants.MQGMO_WAIT;
			getMsgOpt.waitInterval = waitInterval;
			// No MQException is caught here, so an empty queue after the wait reaches the caller
			// as an MQException with reason MQRC_NO_MSG_AVAILABLE, not as a null result.
			queue.get(message, getMsgOpt);
			// Reads the whole body as one string, using its length in bytes.
			msg =  message.readStringOfByteLength(message.getMessageLength());
			messageEntity = new MessageEntity();
			messageEntity.setMsg(msg);
			messageEntity.setMsgId(HexString.hexString(message.messageId));
		} finally {
			try{
				if(queue!=null)queue.close();
			}catch (MQException e) {
				e.printStackTrace();
			}
		}
		return messageEntity;
	}
	
	/**
	 * 从指定队列里读取消息<br>
	 * @param queueManager MQ管理器，可以通过调用connectMQ方法获取
	 * @param xmlNodeName XML文件中节点名称
	 * @param messsageId 消息id
	 * @param waitInterval 等待时间
	 * @return 队列中消息内容
	 * @throws MQException
	 * @throws IOException
	 */
	public String recievMessageById(MQQueueManager queueManager,String xmlNodeName,String messsageId,int waitInterval) throws MQException, IOException{
		String qName = xmlHelper.getQueueName(xmlNodeName);
		int openOptions = MQConstants.MQOO_INPUT_AS_Q_DEF + MQConstants.MQOO_FAIL_IF_QUIESCING;
		MQQueue queue = null;
		String msg = null;
		try{
			queue = qmrAccess(queueManager, qName, openOptions);
			MQMessage message = new MQMessage();
			message.characterSet = Integer.valueOf(xmlHelper.getCharSet());
			MQGetMessageOptions getMsgOpt = new MQGetMessageOptions();
			//MQGMO_FAIL_IF_QUIESCING + MQGMO_WAIT，按关联ID匹配消息
			getMsgOpt.options |= MQConstants.MQGMO_FAIL_IF_QUIESCING + MQConstants.MQGMO_WAIT;
			// Clearing the message id to MQMI_NONE and matching on correlation id only makes the
			// get take the first message whose correlation id equals the parsed hex, whatever its
			// message id.
			message.messageId = MQConstants.MQMI_NONE;
			message.correlationId = HexString.parseHex(messsageId);
			getMsgOpt.matchOptions = MQConstants.MQMO_MATCH_CORREL_ID;
			waitInterval = waitInterval*1000;
			getMsgOpt.waitInterval = waitInterval;
			queue.get(message, getMsgOpt);
			msg =  message.readStringOfByteLength(message.getMessageLength());
		} catch (MQException e) {
			logger.debug("recievMessageById - 错误码：{}",e.getReason());
			// Only "no matching message" gives null; any other failure passes to the caller.
			if (e.getReason() != MQConstants.MQRC_NO_MSG_AVAILABLE) throw e;
		}finally {
			try{
				if(queue!=null)queue.close();
			}catch (MQException e) {
				// Close errors here are logged at debug level, not printed, and never replace the
				// get's result or exception.
				logger.debug("recievMessageById - 错误码：{}",e.getReason());
			}
		}
		return msg;
	}

	private static MQQueue qmrAccess(MQQueueManager queueManager, String qName, int openOptions) throws MQException {
		return queueManager.accessQueue(qName, openOptions);
	}
	
	/**
	 * 浏览指定队列<br>
	 * @param qmr MQ管理器，可以通过调用connectMQ方法获取
	 * @param xmlNodeName XML文件中节点名称
	 * @param waitInterval 等待时间
	 * @return 队列中消息内容
	 * @throws MQException
	 * @throws IOException
	 */
	public MessageEntity browseMsg(MQQueueManager qmr,String xmlNodeName,int waitInterval) throws MQException, IOException{
		String qName = xmlHelper.getQueueName(xmlNodeName);
		MessageEntity messageEntity = null;
		String msg = null;
		// MQOO_BROWSE lets gets read messages without removing them.
		int openOptions = MQConstants.MQOO_BROWSE + MQConstants.MQOO_FAIL_IF_QUIESCING;
		MQQueue queue = null;
		try{
			queue = qmr.accessQueue(qName, openOptions);
			MQMessage message = new MQMessage();
			message.characterSet = Integer.valueOf(xmlHelper.getCharSet());
			MQGetMessageOptions getMsgOpt = new MQGetMessageOptions();
			waitInterval = waitInterval*1000;
			// Each call opens a fresh handle, so MQGMO_BROWSE_FIRST returns the first message then
			// on the queue and leaves it there; repeated calls keep seeing it until some reader
			// removes it.
			getMsgOpt.options |= MQConstants.MQGMO_WAIT + MQConstants.MQGMO_BROWSE_FIRST;
			getMsgOpt.waitInterval = waitInterval;
			queue.get(message,getMsgOpt);
			msg = message.readStringOfByteLength(message.getMessageLength());
			messageEntity = new MessageEntity();
			messageEntity.setMsg(msg);
			messageEntity.setMsgId(HexString.hexString(message.messageId));
		} finally {
			try{
				if(queue!=null)queue.close();
			}catch (MQException e) {
				e.printStackTrace();
			}
		}
		return messageEntity;
	}
	
	/**
	 * 浏览带有指定消息id的队列<br>
	 * @param qmr MQ管理器，可以通过调用connectMQ方法获取
	 * @param xmlNodeName XML文件中节点名称
	 * @param msgId 消息id
	 * @param waitInterval 等待时间
	 * @return 队列中消息内容
	 * @throws MQException
	 * @throws IOException
	 */
	public String browseMsgById(MQQueueManager qmr,String xmlNodeName,String msgId,int waitInterval) throws MQException, IOException{
		String qName = xmlHelper.getQueueName(xmlNodeName);
		int openOptions = MQConstants.MQOO_BROWSE + MQConstants.MQOO_FAIL_IF_QUIESCING;
		MQQueue queue = null;
		String msg = null;
		try{
			queue = qmr.accessQueue(qName, openOptions);
			MQMessage message = new MQMessage();
			message.characterSet = Integer.valueOf(xmlHelper.getCharSet());
			MQGetMessageOptions getMsgOpt = new MQGetMessageOptions();
			//MQGMO_FAIL_IF_QUIESCING + MQGMO_WAIT + MQGMO_BROWSE_FIRST，按关联ID匹配消息
			getMsgOpt.options |= MQConstants.MQGMO_FAIL_IF_QUIESCING + MQConstants.MQGMO_WAIT + MQConstants.MQGMO_BROWSE_FIRST;
			message.messageId = MQConstants.MQMI_NONE;
			logger.debug(msgId);
			message.correlationId = HexString.parseHex(msgId);
			getMsgOpt.matchOptions = MQConstants.MQMO_MATCH_CORREL_ID;
			waitInterval = waitInterval*1000;
			getMsgOpt.waitInterval = waitInterval;
			queue.get(message,getMsgOpt);
			msg = message.readStringOfByteLength(message.getMessageLength());
		} finally {
			try{
				if(queue!=null)queue.close();
			}catch (MQException e) {
				e.printStackTrace();
			}
		}
		return msg;
	}
	
	/**
	 * 连接MQ<br>
	 * @param configBean 队列配置信息实体
	 * @return MQQueueManager MQ对象
	 */
	public MQQueueManager connectMQ(QueueConfig configBean) throws MQException {
		MQQueueManager queueManager = null;
		String hostName = configBean.getHostName();
		int hostPort = configBean.getPortNumber();
		String channel = configBean.getChannelName();
		int ccsid = configBean.getCcsid();
		String queueManagerName = configBean.getQueueManager();
		// MQEnvironment fields are static, so these values hold for the whole process and apply to
		// every queue manager created after them; they must be set before the MQQueueManager
		// constructor, which uses them to connect.
		MQEnvironment.hostname = hostName;
		MQEnvironment.port = hostPort;
		MQEnvironment.channel = channel;
		MQEnvironment.CCSID = ccsid;
		queueManager = new MQQueueManager(queueManagerName);
		return queueManager;
	}
	
	/**
	 * 参数初始化从配置文件中获取，使用默认路径下配置文件<br>
	 * @return 队列配置信息实体
	 */
	public QueueConfig init(String gateKeeper) {
		QueueConfig configBean = new QueueConfig();
		// Replaces the parser that all later queue operations read, so a second init switches them
		// to the new config.
		xmlHelper = new ConfigUtil();
		xmlHelper.setEnvironment(gateKeeper);
		// Parsing runs after setEnvironment so that the environment value is already set when the
		// XML is read.
		xmlHelper.parseXML();
		configBean.setHostName(xmlHelper.getHostName());
		configBean.setPortNumber(xmlHelper.getPortNumber());
		configBean.setChannelName(xmlHelper.getChannelName());
		configBean.setQueueManager(xmlHelper.getQueueManager());
		configBean.setCcsid(xmlHelper.getCcsid());
		configBean.setQueueReadCharset(xmlHelper.getCharSet());
		return configBean;
	}
	
	/**
	 * 参数初始化从配置文件中获取，使用指定路径下配置文件<br>
	 * @param configFile xml配置文件路径
	 * @return 队列配置信息实体
	 */
	public QueueConfig init(String configFile,String gateKeeper) {
		// Same as init(gateKeeper), except the XML is read from configFile, which is set before
		// parsing.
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
		return configBean;
	}
	
	/**
	 * 断开MQ链接<br>
	 * @param queueManager MQQueueManager对象
	 */
	public void disconnectMQ(MQQueueManager queueManager) throws MQException{
		// Each operation already closes its own queue, so this only ends the connection.
		queueManager.disconnect();
	}
}
