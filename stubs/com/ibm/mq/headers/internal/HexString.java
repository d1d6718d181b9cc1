package com.ibm.mq.headers.internal;

import java.util.HexFormat;

/**
 * Stand-in for the IBM MQ classes for Java (stubs/, not the real client): IDs as upper-case hex text.
 */
public class HexString {
	public static String hexString(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	public static byte[] parseHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
