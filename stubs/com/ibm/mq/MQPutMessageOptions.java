package com.ibm.mq;

/**
 * Stand-in for the IBM MQ classes for Java (stubs/, not the real client): put options.
 */
public class MQPutMessageOptions {
	public int options;
}
