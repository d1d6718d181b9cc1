/*
 * Puts a single text message on a configured queue with the native MQ client and returns the
 * message ID the queue manager assigned. sendMessage opens the queue for output through
 * createQueue, which also connects and keeps the manager. It then writes the string in the
 * configured character set, closes the queue and disconnects after the put, so every call makes
 * its own connection.
 */
package com.allerio.mq.queue.async;

import com.allerio.mq.queue.AllerioQueueAbstract;
import com.allerio.mq.queue.MQUtil;
import com.allerio.mq.queue.async.config.QueueConfig;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllerioSingleImpl extends AllerioQueueAbstract {
	private static Logger logger = LoggerFactory.getLogger(AllerioSingleImpl.class);
	private QueueConfig _config = null;
	private MQQueue _queue = null;
	private MQQueueManager _queueManager = null;
	private Boolean shutDown = false;
	private ExecutorService listenerService = null;

	public AllerioSingleImpl() {
		
	}
	
	/**
	 * Stores the config returned by the inherited init(gateKeeper).
	 */
	public AllerioSingleImpl(String gateKeeper, String queueName) {
		_config = this.init(gateKeeper);
	}
	
	private MQQueue createQueue(QueueConfig queueConfig) throws MQException {
		String qName = queueConfig.getQueueName(); 
		// 输出方式打开，队列管理器停顿时失败
		int openOptions = MQConstants.MQOO_OUTPUT | MQConstants.MQOO_FAIL_IF_QUIESCING;
		MQQueue queue = null;
		// A failure to connect or to open the queue passes to the caller.
		_queueManager = connectMQ(queueConfig);
		queue = _queueManager.accessQueue(qName, openOptions);
		logger.debug("\u5df2\u83b7\u5f97IBM MQ queueManager.");
		return queue;
	}

	public void quit() throws Exception {
		shutDown = true;
		if (_queue != null)
			_queue.close();
		if (listenerService != null) {
			listenerService.shutdown();
			if (!listenerService.awaitTermination(400, TimeUnit.SECONDS)) {
				if (listenerService.isShutdown()) {
					listenerService.shutdownNow();
				}
			}
		}
	}
	
	public String sendMessage(QueueConfig queueConfig, String message) throws MQException, IOException {
		// An error while connecting or opening the queue ends the send.
		while (_queue == null) {
			_queue = createQueue(queueConfig);
		}
		
		String msgId = null;
		MQMessage mQmessage = new MQMessage();
		MQPutMessageOptions putMsgOpt = new MQPutMessageOptions();
		// MQPMO_NEW_MSG_ID makes the queue manager assign a new message ID, which is read back
		// after the put; the two flags are distinct bits, so adding them equals OR-ing them.
		putMsgOpt.options = MQConstants.MQPMO_NEW_MSG_ID + MQConstants.MQPMO_FAIL_IF_QUIESCING;
		// The CCSID comes from the messageCharacterSet property through MQUtil, with 1386 as the
		// default; Integer.valueOf throws NumberFormatException on a non-numeric value.
		mQmessage.characterSet = Integer.valueOf(MQUtil.getInstance().getValue("messageCharacterSet", "1386"));
		mQmessage.format = MQConstants.MQFMT_STRING;
		mQmessage.writeString(message);
		_queue.put(mQmessage, putMsgOpt);
		
		// put writes the assigned ID into mQmessage.messageId, and MQUtil.bytes2String turns those
		// bytes into the returned String.
		msgId = MQUtil.bytes2String(mQmessage.messageId);
		if (_queue != null) {
			// The queue is closed and cleared and its manager disconnected after each send, so the
			// next call opens a new one.
			_queue.close();
			_queue = null;
			disconnectMQ(_queueManager);
		}
		return msgId;
	}
	
}
