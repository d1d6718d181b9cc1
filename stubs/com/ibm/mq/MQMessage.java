package com.ibm.mq;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Stand-in for the IBM MQ classes for Java (stubs/, not the real client): a message descriptor and a
 * body whose text is encoded by the message's CCSID.
 */
public class MQMessage {
	public int characterSet = 1208;
	public String format = "        ";
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	private byte[] data = new byte[0];
	private int position;

	public void writeString(String text) throws IOException {
		byte[] added = text.getBytes(charset(characterSet));
		byte[] joined = Arrays.copyOf(data, data.length + added.length);
		System.arraycopy(added, 0, joined, data.length, added.length);
		data = joined;
	}

	public String readStringOfByteLength(int length) throws IOException {
		if (position + length > data.length) {
			throw new EOFException();
		}
		String text = new String(data, position, length, charset(characterSet));
		position += length;
		return text;
	}

	public int getMessageLength() throws IOException {
		return data.length;
	}

	byte[] body() {
		return data;
	}

	void body(byte[] data) {
		this.data = data;
		position = 0;
	}

	/** 1208 is UTF-8 and 1386 GBK; any other CCSID is taken as the Java code page of that number. */
	static Charset charset(int ccsid) {
		return Charset.forName(ccsid == 1208 ? "UTF-8" : ccsid == 1386 ? "GBK" : "Cp" + ccsid);
	}
}
