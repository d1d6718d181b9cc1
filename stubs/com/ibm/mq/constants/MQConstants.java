package com.ibm.mq.constants;

/**
 * Stand-in for the IBM MQ classes for Java (stubs/, not the real client): the constants in use, at
 * their documented values.
 */
public interface MQConstants {
	int MQOO_INPUT_AS_Q_DEF = 1;
	int MQOO_BROWSE = 8;
	int MQOO_OUTPUT = 16;
	int MQOO_FAIL_IF_QUIESCING = 8192;
	int MQPMO_NEW_MSG_ID = 64;
	int MQPMO_FAIL_IF_QUIESCING = 8192;
	int MQGMO_WAIT = 1;
	int MQGMO_BROWSE_FIRST = 16;
	int MQGMO_FAIL_IF_QUIESCING = 8192;
	int MQGMO_CONVERT = 16384;
	int MQMO_MATCH_CORREL_ID = 2;
	String MQFMT_STRING = "MQSTR   ";
	byte[] MQMI_NONE = new byte[24];
	int MQRC_CONNECTION_BROKEN = 2009;
	int MQRC_HCONN_ERROR = 2018;
	int MQRC_NO_MSG_AVAILABLE = 2033;
	int MQRC_Q_MGR_NOT_AVAILABLE = 2059;
}
