/*
 * Implemented by whoever owns a CompanionUtilSession: receive and dispatch call these methods on
 * the session's receiver thread, mostly with a packet parsed from the console.
 */
package com.ralverio.companionutil;

/**
 * What a session hands on: each packet the console sends, and the socket's close.
 */
interface ICompanionUtilSessionCallback {
	/**
	 * Also called without a console packet when the connect or the hello fails, carrying
	 * ERR_NO_RESPONSE, ERR_NETWORK_DISCONNECTED or the hello's result.
	 */
	void loginResultCallback(CompanionUtilPacketLoginResult packet);

	void logoutResultCallback(CompanionUtilPacketLogoutResult packet);

	/**
	 * Boot results arrive here only while a boot request is pending.
	 */
	void bootResultCallback(CompanionUtilPacketBootResult packet);

	void bootResult2Callback(CompanionUtilPacketBootResult2 packet);

	void oskStartResultCallback(CompanionUtilPacketOSKStartResult packet);

	void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings packet);

	void oskControlCallback(CompanionUtilPacketOSKControl packet);

	void standbyResultCallback(CompanionUtilPacketStandbyResult packet);

	void httpdStatusCallback(CompanionUtilPacketHttpdStatus packet);

	void screenStatusCallback(CompanionUtilPacketScreenStatus packet);

	void socketCloseCallback();

	void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent packet);

	void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment packet);

	void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf packet);

	void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult packet);

	/**
	 * Called by startSession before it connects.
	 */
	CompanionUtilDebugSetting loadDebugSettings();
}
