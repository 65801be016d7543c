package com.ralverio.companionutil;

/**
 * Wakes a console in standby: sends it a WAKEUP datagram with the signed-in account every second
 * until stopped. It can be started again.
 */
class CompanionUtilWakeup extends ServerEndpoint {

	CompanionUtilWakeup(String ip, int port, String accountId) {
		super(ip, port, "WAKEUP * HTTP/1.1\nuser-credential:" + accountId + "\n");
	}

	void startWakeup() {
		start();
	}

	void stopWakeup() {
		notifyConnection();
	}
}
