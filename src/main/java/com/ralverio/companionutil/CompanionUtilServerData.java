/*
 * Describes one console seen by discovery, together with the outcome of a job run on it. The guid,
 * name and IP address are fixed at construction, while status, the outcome fields and the running
 * app data can change. The five-argument constructor is for a discovered console and leaves error
 * at 100. The four-argument one records a result and leaves port and status at 0.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * A console found on the network, and the outcome of a job on it: error is an Activity result code
 * (-1 OK, 0 cancelled, 3 failed with detailError, 100 unknown).
 */
public class CompanionUtilServerData implements Serializable {
	private static final long serialVersionUID = 3312687454914066451L;

	private final String guid;
	private final String name;
	private final String ipAddress;
	private int port;
	private int status;
	/**
	 * 100 stays until a job stores a real result, so a freshly discovered console reports 100.
	 */
	private int error = 100;
	private int detailError = 0;
	private String runningAppName;
	private String connectableGameNpTitleId;

	CompanionUtilServerData(String guid, String name, String ipAddress, int port, int status) {
		this.guid = guid;
		this.name = name;
		this.ipAddress = ipAddress;
		this.port = port;
		this.status = status;
	}

	/**
	 * Port and status stay 0 here, so getStatus reports unknown for a console built from an error
	 * result.
	 */
	CompanionUtilServerData(String guid, String name, String ipAddress, int error) {
		this.guid = guid;
		this.name = name;
		this.ipAddress = ipAddress;
		this.error = error;
	}

	/**
	 * CompanionUtilDiscoveryResult keys on this guid, so two objects with the same guid replace
	 * each other there.
	 */
	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @return 0 unknown, 1 running, 2 standby
	 */
	public int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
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

	public String getRunningAppName() {
		return runningAppName;
	}

	void setRunningAppName(String runningAppName) {
		this.runningAppName = runningAppName;
	}

	public String getConnectableGameNpTitleId() {
		return connectableGameNpTitleId;
	}

	void setConnectableGameNpTitleId(String connectableGameNpTitleId) {
		this.connectableGameNpTitleId = connectableGameNpTitleId;
	}

	@Override
	public String toString() {
		return "guid[" + guid + "],name[" + name + "],ip[" + ipAddress + "],port[" + port + "],status[" + status
				+ "],error[" + error + "],detailError[" + detailError + "],runningAppName[" + runningAppName
				+ "],connectableGameNpTitleId[" + connectableGameNpTitleId + "]";
	}
}
