package com.allerio.mq.queue;

import com.ibm.mq.headers.internal.HexString;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQ工具类
 * <p>One instance over the settings file mq.properties on the classpath, and the hex form of IDs.
 */
public class MQUtil {

	private static Logger logger = LoggerFactory.getLogger(MQUtil.class);

	private static final MQUtil instance = new MQUtil();
	private final Properties settings = new Properties();

	private MQUtil() {
		try (InputStream in = MQUtil.class.getClassLoader().getResourceAsStream("mq.properties")) {
			if (in != null) settings.load(in);
		} catch (IOException e) {
			logger.warn("Cannot read mq.properties", e);
		}
	}

	public static MQUtil getInstance() {
		return instance;
	}

	/**
	 * 获取配置项<br>
	 * @param key 配置项名称
	 * @param defaultValue 未配置时的默认值
	 */
	public String getValue(String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	/**
	 * 字节数组转十六进制字符串<br>
	 * The same hex text that HexString.hexString gives, which HexString.parseHex reads back.
	 */
	public static String bytes2String(byte[] bytes) {
		return HexString.hexString(bytes);
	}
}
