/*
 * Facade whose put, get and browse calls all go to one AllerioSingleImpl, adding a suffix to the
 * config node name first. connect must run before any queue call, because it runs init on that
 * same instance, which loads the config used to resolve queue names. The JMS and MQ multi
 * implementations are created alongside but only handed out through getters.
 */
package com.allerio.mq.queue;

import com.allerio.mq.queue.async.AllerioJMSMutiImpl;
import com.allerio.mq.queue.async.AllerioMQMutiImpl;
import com.allerio.mq.queue.async.AllerioSingleImpl;
import com.allerio.mq.queue.async.config.QueueConfig;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin front over one AllerioSingleImpl. Writes look up config node name plus "_0" and reads name
 * plus "_1", unless the caller passes its own suffix.
 */
public class QueueTools  {		
	
	private static Logger logger = LoggerFactory.getLogger(QueueTools.class);
	
	/**
	 * Built in init but used by no method here; only its getter returns it.
	 */
	private AllerioJMSMutiImpl mutiJMSImpl;
	private AllerioMQMutiImpl mutiMQImpl;
	private AllerioSingleImpl singleImpl;
	
	public QueueTools() {
		init();
	}
	
	/**
	 * Called from the constructor; calling it again replaces all three instances, and the new
	 * single instance needs connect before queue calls work.
	 */
	public void init() {
		singleImpl= new AllerioSingleImpl();
		mutiJMSImpl = new AllerioJMSMutiImpl();
		mutiMQImpl = new AllerioMQMutiImpl();
	}
	
	public AllerioJMSMutiImpl getMutiJMSImpl() {
		return mutiJMSImpl;
	}

	public AllerioSingleImpl getSingleImpl(){
		return singleImpl;
	}
	
	/**
	 * A replacement delegate keeps its own config state, so it needs connect, or its own init,
	 * before queue calls work.
	 */
	public void setSingleImpl(AllerioSingleImpl singleImpl) {
		this.singleImpl = singleImpl;
	}

	public AllerioMQMutiImpl getMutiMQImpl() {
		return mutiMQImpl;
	}
	
	/**
	 * Returns a new instance on each call, unrelated to the mutiMQImpl field.
	 */
	public static AllerioMQMutiImpl newMutiMQImpl() {
		return new AllerioMQMutiImpl();
	}

	public void setMutiMQImpl(AllerioMQMutiImpl mutiMQImpl) {
		this.mutiMQImpl = mutiMQImpl;
	}

	public String putMsg(MQQueueManager queueManager,String xmlNodeName,String message) throws MQException, IOException{
		return singleImpl.sendMessage(queueManager, xmlNodeName+"_0", message);
	}
	
	public boolean putMsgWithId(MQQueueManager queueManager,String xmlNodeName,String message,String messageId) throws MQException, IOException{
		return singleImpl.sendMessageById(queueManager, xmlNodeName+"_0", message,messageId);
	}
	
	public MessageEntity getMsg(MQQueueManager queueManager,String xmlNodeName,int waitInterval) throws MQException, IOException{
		return singleImpl.recievMessage(queueManager, xmlNodeName+"_1", waitInterval);
	} 
	
	public String getMsgById(MQQueueManager queueManager,String xmlNodeName,String messageId,int waitInterval) throws MQException, IOException{
		return singleImpl.recievMessageById(queueManager, xmlNodeName+"_1", messageId,waitInterval);
	}
	
	public String putMsg(MQQueueManager queueManager,String xmlNodeName,String sign,String message) throws MQException, IOException{
		// The caller's sign replaces the fixed suffix, e.g. node "ORDER" with sign "2" resolves
		// through "ORDER_2".
		return singleImpl.sendMessage(queueManager, xmlNodeName+"_"+sign, message);
	}
	
	public boolean putMsgWithId(MQQueueManager queueManager,String xmlNodeName,String sign,String message,String messageId) throws MQException, IOException{
		return singleImpl.sendMessageById(queueManager, xmlNodeName+"_"+sign, message,messageId);
	}
	
	public MessageEntity getMsg(MQQueueManager queueManager,String xmlNodeName,String sign,int waitInterval) throws MQException, IOException{
		return singleImpl.recievMessage(queueManager, xmlNodeName+"_"+sign, waitInterval);
	} 
	
	public String getMsgById(MQQueueManager queueManager,String xmlNodeName,String sign,String messageId,int waitInterval) throws MQException, IOException{
		return singleImpl.recievMessageById(queueManager, xmlNodeName+"_"+sign, messageId,waitInterval);
	}
	
	public MessageEntity browseMsg(MQQueueManager queueManager,String xmlNodeName,int waitInterval) throws MQException, IOException{
		// Browsing passes the node name unchanged, with no suffix added.
		return singleImpl.browseMsg(queueManager, xmlNodeName, waitInterval);
	} 
	
	public String browseMsgById(MQQueueManager queueManager,String xmlNodeName,String messageId,int waitInterval) throws MQException, IOException{
		return singleImpl.browseMsgById(queueManager, xmlNodeName, messageId, waitInterval);
	} 
	
	public MQQueueManager connect(String gateKeeper) throws MQException{
		// init must come before connectMQ: it loads the config that supplies the connection
		// settings and that later queue calls read.
		QueueConfig configBean = singleImpl.init(gateKeeper);
		return singleImpl.connectMQ(configBean);
	}
	
	public void disconnect(MQQueueManager queueManager) throws MQException{
		singleImpl.disconnectMQ(queueManager);
	}
}
