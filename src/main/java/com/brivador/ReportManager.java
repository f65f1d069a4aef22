/*
 * Fire-and-forget reporting to AppUtil.serverUrl: each report is posted through HttpRequest with a
 * null handler, so callers never see replies or failures. The one-argument report and submit
 * attach the parameters built by ReportParams, while the five-argument report takes them from the
 * caller.
 */
package com.brivador;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报到 AppUtil.serverUrl
 * */
public class ReportManager {
	private static ReportManager instance;

	public ReportManager(Context context) {
		AppConfig.getInstance(context);
	}

	public static synchronized ReportManager getInstance(Context context) {
		if (instance == null) {
			instance = new ReportManager(context);
		}
		return instance;
	}

	public void report(int wcmd) {
		submit(wcmd, new HashMap<String, String>());
	}

	public void report(int wcmd, int chnid, String tag, String content, String commonParams) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("chnid", String.valueOf(chnid));
		map.put("tag", tag);
		map.put("content", content);
		send(wcmd, map, commonParams);
	}

	public void submit(int wcmd, Map<String, String> map) {
		send(wcmd, map, AppUtil.getCommonParams());
	}

	private void send(int wcmd, Map<String, String> map, String commonParams) {
		Logger.logMessage("ReportManager", "send", String.valueOf(wcmd), String.valueOf(map));
		// wcmd is written into the caller's map, so a map passed to submit is changed and any wcmd
		// key it already had is replaced.
		map.put("wcmd", String.valueOf(wcmd));
		RequestParams requestParams = new RequestParams();
		requestParams.toMap().put("http_url", AppUtil.serverUrl);
		requestParams.toMap().put("http_type", "1");
		// encode ends each pair with &, so the common parameters join without an extra separator:
		// wcmd=3& followed by deviceId=x& gives wcmd=3&deviceId=x&.
		requestParams.toMap().put("http_data", RequestParams.encode(map) + AppUtil.normalize(commonParams));
		new HttpRequest(AppConfig.appContext).send(null, requestParams);
	}
}
