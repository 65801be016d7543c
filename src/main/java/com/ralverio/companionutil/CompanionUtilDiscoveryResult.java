/*
 * Collects the consoles reported during a discovery in a map keyed by guid, plus error, detail
 * error and reason codes that the package sets. Adds, deletes and changes are synchronized with
 * getServers, which returns a new list copy, so a caller can iterate it while discovery keeps
 * updating the map.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The consoles that a timed discovery heard, by guid, and how it ended (error -1 when it ran).
 */
public class CompanionUtilDiscoveryResult {
	/**
	 * LinkedHashMap keeps the order in which each guid was first inserted.
	 */
	private final LinkedHashMap<String, CompanionUtilServerData> servers = new LinkedHashMap<String, CompanionUtilServerData>();
	private int error;
	private int detailError;
	private int reason;

	public synchronized ArrayList<CompanionUtilServerData> getServers() {
		return new ArrayList<CompanionUtilServerData>(servers.values());
	}

	public int getError() {
		return error;
	}

	void setError(int error) {
		this.error = error;
	}

	public int getDetailError() {
		return detailError;
	}

	void setDetailError(int detailError) {
		this.detailError = detailError;
	}

	public int getReason() {
		return reason;
	}

	void setReason(int reason) {
		this.reason = reason;
	}

	synchronized void addServer(CompanionUtilServerData server) {
		servers.put(server.getGuid(), server);
	}

	synchronized void deleteServer(CompanionUtilServerData server) {
		servers.remove(server.getGuid());
	}

	/**
	 * Does the same as addServer: a known guid keeps its place in the order, and an unknown one is
	 * appended.
	 */
	synchronized void changeServer(CompanionUtilServerData server) {
		servers.put(server.getGuid(), server);
	}
}
