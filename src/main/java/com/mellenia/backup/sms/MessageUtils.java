package com.mellenia.backup.sms;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

/**
 * 一些通用的函数,如本机号码.
 */
public class MessageUtils {
	
    /**
     * 获取本机号码
     * @param context
     * @return 本机号码
     */
    public static String getLocalNumber(Context context) {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// This may be null when the number is unknown, so it is turned into "".
    	String value = tm.getLine1Number();
    	return value == null ? "" : value;
    }
    
    /**
     * 判断当前的手机号码是否是本机号码.
     * @param context ui容器
     * @param phone 待查询的手机号
     * @return true,为本机号码
     */
    public static boolean isLocalNumber(Context context, String phone) {
    	// addresses containing '@' are e-mail addresses, not phone numbers
    	if(phone != null && phone.indexOf('@') < 0) {
			// When the local number is unknown, it is compared as an empty string.
			return PhoneNumberUtils.compare(phone, getLocalNumber(context));
		}
    	return false;
    }
}
