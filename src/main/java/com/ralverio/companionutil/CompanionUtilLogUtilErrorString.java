package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

public class CompanionUtilLogUtilErrorString {
	
	private static final int DEVICE_REGISTER_MAX = 16;

	public static String getStringForLogin(Context context, int errorCode){
		
		String errStr = "";
		switch(errorCode){
		case 0:
			// エラーでないものはエラー表示しない
			break;

		case 21:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4);
			break;
		case 6:
		case 14:
		case 30:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_could_not_login);
			break;
		case 2:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_need_this_app);
			break;
		case 3:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_need_system_update);
			break;
		case 7:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_login_error_maximum_user_logon);
			break;
		case 26:
			errStr = String.format(context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_register_device_over),
				Integer.toString(DEVICE_REGISTER_MAX));
			break;
		case 8:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_close_syscomp);
			break;
		case 17:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_close_gamecomp);
			break;

		case 2050:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
			break;
		case 2051:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_while_network_connection);
			break;
		
		default:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_occurred);
			errStr = errStr + "\n";
			errStr = errStr + "(C-"+ Integer.toHexString(CompanionUtilResult.convertErrorCode(errorCode)).toUpperCase(Locale.ENGLISH)+")";
		}
		
		return errStr;
	}
	
	public static String getStringForGameBoot(Context context, int errorCode){
		
		String errStr = "";
		switch(errorCode){
		case 0:
		case 10:
			// エラーでないものはエラー表示しない
			break;

		case 17:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_close_gamecomp);
			break;
		case 12:
		case 14:
		case 16:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_could_not_start);
			break;
		case 18:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_other_user_using);
			break;
		case 8:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_close_syscomp);
			break;
			
		case 2050:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
			break;
		case 2051:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_while_network_connection);
			break;
		
		default:
			errStr = context.getResources().getString(R.string.com_ralverio_companionutil_msg_error_occurred);
			errStr = errStr + "\n";
			errStr = errStr + "(C-"+ Integer.toHexString(CompanionUtilResult.convertErrorCode(errorCode)).toUpperCase(Locale.ENGLISH)+")";
		}
		
		return errStr;
	}
}
