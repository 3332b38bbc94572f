package com.zalderia.ezj.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Network checks, the shared loading dialog, the mobile-number check and the seven-day date
 * compare used by the message list.
 */
public class Tools {
	private static final long SEVEN_DAYS = 7L * 24 * 60 * 60 * 1000;
	/** The loading dialog now shown, or null. */
	private static ProgressDialog loadingDialog;
	private Context context;

	public Tools(Context context) {
		this.context = context;
	}

	/** True when there is an active network that is connected. */
	public boolean isOpenNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when Wi-Fi is switched on and is the connected active network. */
	public static boolean isOpenWifi(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return wm != null && wm.isWifiEnabled() && info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Shows a loading dialog with msg, replacing any one already shown. */
	public static void showLoading(Context context, String msg) {
		hideLoading();
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(msg);
		loadingDialog.show();
	}

	/** Closes the loading dialog; does nothing when none is shown. */
	public static void hideLoading() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
	}

	/** True for an 11-digit mainland China mobile number: 1, then 3 to 9, then nine digits. */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * Both dates are "yyyy-MM-dd HH:mm:ss". True when sendTime is more than seven days before
	 * now; false otherwise, or when either date cannot be parsed.
	 */
	public static boolean DateCompare(String now, String sendTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date nowDate = format.parse(now);
			Date sendDate = format.parse(sendTime);
			return nowDate.getTime() - sendDate.getTime() > SEVEN_DAYS;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}
}
