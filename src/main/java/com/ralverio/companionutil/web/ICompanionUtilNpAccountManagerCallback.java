package com.ralverio.companionutil.web;

import android.os.Bundle;

/**
 * Interface that manager async result
 */
public interface ICompanionUtilNpAccountManagerCallback {
	/**
	 * handle event
	 * @param type type of event
	 * @param result event bundle result
	 */
	public void handleEvent(CompanionUtilNpAccountManager.EventType type, Bundle result);
}
