package com.ralverio.companionutil;

/**
 * The session service as its clients see it: commands, and callbacks for their results.
 */
interface ICompanionUtilSessionService {
	void registerCallback(ICompanionUtilSessionServiceCallback callback);

	void unregisterCallback(ICompanionUtilSessionServiceCallback callback);

	String[] serviceCommand(int cmd, Object data);
}
