package com.allerio.mq.stub;

import org.apache.activemq.broker.BrokerService;

/**
 * Launcher of the stand-in queue manager (stubs/, not IBM MQ): a non-persistent Apache ActiveMQ broker
 * on 127.0.0.1 that the stand-in MQ classes hand their queue work to.
 */
public class StandInQueueManager {
	/** Starts the broker on the given port and returns once it takes connections. */
	public static BrokerService start(int port) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("standin-" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	/** Runs the broker on the port given (1414 when none) until the process is stopped. */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 1414).waitUntilStopped();
	}
}
