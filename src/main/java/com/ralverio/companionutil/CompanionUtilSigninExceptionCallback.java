package com.ralverio.companionutil;

/******************************************************************************
 * <p>
 * CompanionUtilSigninExceptionCallback.java *
 * @memo
 * 	       Interface Class which is called when Exception occurred during login. 
 *******************************************************************************
 */
public interface CompanionUtilSigninExceptionCallback {

	/**************************************************************************
	 * @description
	 *    Function which is called at the time of Exception occurred
	 * 
	 * @return
	 *     void
	 * @param[in]
	 *    e :
	 *    	   Exception
	 *************************************************************************
	 */
    public abstract void callbackCall(Exception e);

}
