/*
 * Turns a login or game-boot result code into a localized message for display. Each method maps
 * known codes to string resources and returns an empty string for codes that are not errors. For
 * unknown codes it appends, on a new line, "(C-" plus the code converted by
 * CompanionUtilResult.convertErrorCode in upper-case hex plus ")" to a generic message.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

public class CompanionUtilLogUtilErrorString {
	
	/**
	 * Inserted as text into the format placeholder of the too-many-devices message.
	 */
	private static final int DEVICE_REGISTER_MAX = 16;

	public static String getStringForLogin(Context context, int errorCode){
		
		String errStr = "";
		switch(errorCode){
		case CompanionUtilPacket.OCCP_OK:
			// エラーでないものはエラー表示しない
			break;

		case CompanionUtilPacket.OCCP_NO_LOCAL_ACCOUNT:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4);
			break;
		case CompanionUtilPacket.OCCP_AUTH_FAILURE:
		// Three different failures share one could-not-login message.
		case CompanionUtilPacket.OCCP_INVALID_PARAMETER:
		case CompanionUtilPacket.OCCP_LOGIN_MGR_BUSY:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_could_not_login);
			break;
		case CompanionUtilPacket.OCCP_CLIENT_MUST_UPDATE:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_need_this_app);
			break;
		case CompanionUtilPacket.OCCP_SERVER_OBSOLETE:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_need_system_update);
			break;
		case CompanionUtilPacket.OCCP_MAX_USER:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_login_error_maximum_user_logon);
			break;
		case CompanionUtilPacket.OCCP_TOO_MANY_REGISTERED_DEVICES:
			// The limit is passed already converted to text, so the placeholder receives "16".
			errStr = String.format(context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_register_device_over),
				Integer.toString(DEVICE_REGISTER_MAX));
			break;
		case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_SYSCOMP:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_close_syscomp);
			break;
		case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_GAMECOMP:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_close_gamecomp);
			break;

		case CompanionUtilPacket.ERR_NO_RESPONSE:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
			break;
		case CompanionUtilPacket.ERR_NETWORK_DISCONNECTED:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_while_network_connection);
			break;
		
		default:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_occurred);
			errStr = errStr + "\n";
			// Locale.ENGLISH makes the upper-casing independent of the device locale; a converted
			// code of 255, for example, shows as "(C-FF)".
			errStr = errStr + "(C-"+ Integer.toHexString(CompanionUtilResult.convertErrorCode(errorCode)).toUpperCase(Locale.ENGLISH)+")";
		}
		
		return errStr;
	}
	
	public static String getStringForGameBoot(Context context, int errorCode){
		
		String errStr = "";
		// Unlike the login mapping, OCCP_ALREADY_RUNNING also counts as a non-error here and gives
		// an empty string.
		switch(errorCode){
		case CompanionUtilPacket.OCCP_OK:
		case CompanionUtilPacket.OCCP_ALREADY_RUNNING:
			// エラーでないものはエラー表示しない
			break;

		case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_GAMECOMP:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_close_gamecomp);
			break;
		// Three different failures share one could-not-start message.
		case CompanionUtilPacket.OCCP_NO_SUCH_GAME:
		case CompanionUtilPacket.OCCP_INVALID_PARAMETER:
		case CompanionUtilPacket.OCCP_BOOTING:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_could_not_start);
			break;
		case CompanionUtilPacket.OCCP_ANOTHER_USER_IS_ACTIVE:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_other_user_using);
			break;
		case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_SYSCOMP:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_close_syscomp);
			break;
			
		case CompanionUtilPacket.ERR_NO_RESPONSE:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
			break;
		case CompanionUtilPacket.ERR_NETWORK_DISCONNECTED:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_while_network_connection);
			break;
		
		// Same fallback format as getStringForLogin.
		default:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_occurred);
			errStr = errStr + "\n";
			errStr = errStr + "(C-"+ Integer.toHexString(CompanionUtilResult.convertErrorCode(errorCode)).toUpperCase(Locale.ENGLISH)+")";
		}
		
		return errStr;
	}
}
