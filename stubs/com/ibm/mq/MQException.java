package com.ibm.mq;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IBM MQ classes for Java (stubs/, not the real client): a failed call with its reason
 * code. Each one is written to the stand-in's log (standard error) unless its reason was excluded.
 */
public class MQException extends Exception {
	private static final Set<Integer> excluded = ConcurrentHashMap.newKeySet();
	public int reasonCode;

	public MQException(int reasonCode) {
		super("MQ call failed, reason code " + reasonCode);
		this.reasonCode = reasonCode;
		if (!excluded.contains(reasonCode)) {
			System.err.println(getMessage());
		}
	}

	public int getReason() {
		return reasonCode;
	}

	public static void logExclude(Integer reason) {
		excluded.add(reason);
	}
}
