package com.ralverio.companionutil;

/**
 * Receives the session service's results (CALLBACK_RESULT_* ids).
 */
interface ICompanionUtilSessionServiceCallback {
	/**
	 * resultId is one of the CALLBACK_RESULT_* ids, and obj holds that result's data.
	 */
	void onResultReady(int resultId, Object obj);
}
