package com.ralverio.companionutil;

/**
 * What the discovery reports about the consoles it hears, and where it asks for the Wi-Fi address.
 */
interface ICompanionUtilDiscoveryCallback {
	void addServer(CompanionUtilServerData serverData);

	void deleteServer(CompanionUtilServerData serverData);

	void changeServer(CompanionUtilServerData serverData);

	/**
	 * @return "ip,broadcast" of the Wi-Fi network, or null
	 */
	String getWifiIpAddress();
}
