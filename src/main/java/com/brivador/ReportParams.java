/*
 * Builds the common report parameters fresh on each call: AppConfig.infoMap first, then device id,
 * model and OS version, then every value saved by putParam in the report_params file. Later puts
 * win, so a saved key with the same name overrides the device or info values.
 */
package com.brivador;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报参数：应用、设备信息和保存的参数
 * */
public class ReportParams {
	private static final String PREF_FILE = "report_params";

	public Map<String, String> params = new HashMap<String, String>();

	/**
	 * 保存上报参数，重启后仍有效
	 * */
	public static void putParam(Context context, String key, String value) {
		Logger.logMessage("ReportParams", "putParam", key, value);
		AppConfig.putPref(context, PREF_FILE, key, value);
	}

	public static ReportParams refresh(Context context) {
		ReportParams rp = new ReportParams();
		AppConfig.getInstance(context);
		rp.params.putAll(AppConfig.infoMap);
		rp.params.put("deviceId", AppUtil.getDeviceId());
		rp.params.put("deviceModel", AppUtil.getDeviceModel());
		rp.params.put("osVersion", AppUtil.getOsVersion());
		for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getAll().entrySet()) {
			rp.params.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return rp;
	}

	public static String toQueryString(Context context) {
		return RequestParams.encode(refresh(context).params);
	}
}
