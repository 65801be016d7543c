package com.ralverio.companionutil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches over one live connection, so that it is closed, and its close reported, only once.
 */
class ConnectionMonitor {
	private final AtomicBoolean live = new AtomicBoolean(false);

	/** The connection is up. */
	void enable() {
		live.set(true);
	}

	/**
	 * @return true for the one caller that may now close the live connection
	 */
	boolean isEnabled() {
		return live.compareAndSet(true, false);
	}
}
