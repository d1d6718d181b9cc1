package com.allerio.mq.queue.async.config;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML配置文件解析工具
 * <p>Reads one environment (the gateKeeper) of the configuration: its connection settings and the
 * queue name stored under each node. Without setConfigFile the default file on the classpath is read.
 */
public class ConfigUtil {

	private static Logger logger = LoggerFactory.getLogger(ConfigUtil.class);

	/**
	 * 默认配置文件，位于classpath
	 */
	private static final String DEFAULT_CONFIG_FILE = "queue-config.xml";
	private String configFile;
	private String environment;
	/**
	 * Element of the chosen environment, set by parseXML.
	 */
	private Element environmentNode;

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	/**
	 * 解析配置文件，定位指定环境节点<br>
	 * setConfigFile and setEnvironment must be called first.
	 */
	public void parseXML() {
		String source = configFile == null ? DEFAULT_CONFIG_FILE : configFile;
		try (InputStream in = configFile == null ? ConfigUtil.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIG_FILE)
				: new FileInputStream(configFile)) {
			environmentNode = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName(environment).item(0);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read queue configuration " + source, e);
		}
		if (environmentNode == null) {
			throw new IllegalArgumentException("No environment " + environment + " in " + source);
		}
		logger.debug("Read environment {} from {}", environment, source);
	}

	public String getHostName() {
		return getValue("hostName");
	}

	public int getPortNumber() {
		return Integer.parseInt(getValue("portNumber"));
	}

	public String getChannelName() {
		return getValue("channelName");
	}

	public String getQueueManager() {
		return getValue("queueManager");
	}

	public int getCcsid() {
		return Integer.parseInt(getValue("ccsid"));
	}

	public String getCharSet() {
		return getValue("charSet");
	}

	/**
	 * 获取节点对应的队列名称<br>
	 * @param nodeName 节点名称，如 PS10028_0
	 * @return 队列名称，节点不存在时返回null
	 */
	public String getQueueName(String nodeName) {
		return getValue(nodeName);
	}

	private String getValue(String name) {
		NodeList nodes = environmentNode.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
