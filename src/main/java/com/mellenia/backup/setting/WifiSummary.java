package com.mellenia.backup.setting;

import android.content.Context;
import android.net.NetworkInfo;

import com.mellenia.backup.R;

/**
 * The Wi-Fi summary for a connection state: an entry of R.array.wifi_status, or of
 * R.array.wifi_status_with_ssid with the network name when there is one.
 */
public class WifiSummary {

	public static String get(Context context, String ssid, NetworkInfo.DetailedState state) {
		String[] formats = context.getResources().getStringArray(
				ssid == null ? R.array.wifi_status : R.array.wifi_status_with_ssid);
		int index = state.ordinal();
		if (index >= formats.length || formats[index].length() == 0) {
			return null;
		}
		// WifiInfo.getSSID() puts a UTF-8 name in quotes.
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return String.format(formats[index], ssid);
	}
}
