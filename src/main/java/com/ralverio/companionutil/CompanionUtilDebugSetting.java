/*
 * Holds debug switches that start with debugging off and encryption on. Each getter returns what
 * its setter last stored, and setEncript changes encryption independently of setDebug.
 */
package com.ralverio.companionutil;

/**
 * Debugging switches; encryption stays on unless debugging turns it off.
 */
class CompanionUtilDebugSetting {
	private boolean debug = false;
	private String applicationVersion = "";
	private boolean encript = true;

	boolean isDebug() {
		return debug;
	}

	void setDebug(boolean debug) {
		this.debug = debug;
	}

	void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	boolean isEncript() {
		return encript;
	}

	void setEncript(boolean encript) {
		this.encript = encript;
	}
}
