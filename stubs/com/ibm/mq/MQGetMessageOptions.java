package com.ibm.mq;

/**
 * Stand-in for the IBM MQ classes for Java (stubs/, not the real client): get options. Only
 * MQMO_MATCH_CORREL_ID is honoured among the match options.
 */
public class MQGetMessageOptions {
	public int options;
	/** Milliseconds to wait under MQGMO_WAIT. */
	public int waitInterval;
	public int matchOptions;
}
