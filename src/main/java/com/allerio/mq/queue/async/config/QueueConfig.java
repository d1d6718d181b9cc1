/*
 * Holds one queue's connection settings, queue name, read charset and listener thread count, with
 * plain getters and setters that check nothing.
 */
package com.allerio.mq.queue.async.config;

/**
 * 队列配置信息实体
 * <p>Filled by the init methods from one environment of the XML configuration.
 */
public class QueueConfig {
	private String hostName;
	private int portNumber;
	private String channelName;
	private String queueManager;
	/**
	 * For environment QMGR.T01 of the two-environments test file this comes out as 1386, the same
	 * number queueReadCharset holds as text.
	 */
	private int ccsid;
	/**
	 * 读取消息的字符集，数字形式的CCSID
	 */
	private String queueReadCharset;
	/**
	 * The queue's own name, not the node name given to init: in the default configuration node
	 * PS10028_0 gives PS10028.REQ.
	 */
	private String queueName;
	/**
	 * 监听线程数，init(gateKeeper, queueName) 不设置时为1
	 */
	private int noOfThreads = 1;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getQueueManager() {
		return queueManager;
	}

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public int getCcsid() {
		return ccsid;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public String getQueueReadCharset() {
		return queueReadCharset;
	}

	/**
	 * MessageListener passes this to Integer.valueOf before each MQ read, so text that is not a
	 * decimal CCSID fails there, not here.
	 */
	public void setQueueReadCharset(String queueReadCharset) {
		this.queueReadCharset = queueReadCharset;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public int getNoOfThreads() {
		return noOfThreads;
	}

	public void setNoOfThreads(int noOfThreads) {
		this.noOfThreads = noOfThreads;
	}
}
