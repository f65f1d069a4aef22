/*
 * Sends one request on a new thread and reports the outcome through a Handler. With the String
 * constructor, the parameter map is form-encoded and posted to that url as type 1. With the
 * Context constructor, the url, body and type come from the http_url, http_data and http_type
 * parameters. The worker sends message -2 with the response bytes, or -1 when requestWithRetry
 * threw or returned null.
 */
package com.brivador;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * 后台线程发送请求，结果发给 handler：-2 带返回内容，-1 失败
 * */
public class HttpRequest {
	private static final String TAG = HttpRequest.class.getSimpleName();
	private String url;

	/**
	 * 地址、内容和类型取自参数 http_url、http_data、http_type
	 * */
	public HttpRequest(Context context) {
		AppConfig.getInstance(context);
	}

	/**
	 * 以表单方式把参数发到 url
	 * */
	public HttpRequest(String url) {
		this.url = url;
	}

	public void send(Handler handler, RequestParams requestParams) {
		send(handler, requestParams, null, true);
	}

	/**
	 * @param headers 请求头，可为 null
	 * @param retry   失败时是否重试
	 * */
	public void send(final Handler handler, RequestParams requestParams, final Map<String, String> headers, boolean retry) {
		Map<String, String> map = requestParams.toMap();
		final String target = url != null ? url : map.get("http_url");
		final String data = url != null ? RequestParams.encode(map) : AppUtil.normalize(map.get("http_data"));
		final int type = url != null ? 1 : AppConfig.parseInt(map.get("http_type"));
		// Three attempts when retry is true, otherwise one.
		final int retryLimit = retry ? 3 : 1;
		Logger.logMessage(TAG, "send", target);
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] rsp = null;
				try {
					rsp = HttpUtil.requestWithRetry(target, type, headers, data.getBytes("utf-8"), 0, retryLimit, 30000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null handler, as ReportManager passes, makes the send fire-and-forget.
				if (handler != null) {
					handler.sendMessage(rsp == null ? handler.obtainMessage(-1) : handler.obtainMessage(-2, rsp));
				}
			}
		}).start();
	}
}
