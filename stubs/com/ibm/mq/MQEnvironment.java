package com.ibm.mq;

/**
 * Stand-in for the IBM MQ classes for Java (stubs/, not the real client): the connection settings
 * that MQQueueManager reads when it is built.
 */
public class MQEnvironment {
	public static String hostname;
	public static int port = 1414;
	/** The broker behind the stand-in has no channels; kept for the caller's sake. */
	public static String channel;
	public static int CCSID;
}
