/*
 * Wraps a mutable map that callers fill directly through toMap; encode turns any map into a form
 * body.
 */
package com.brivador;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求参数
 * */
public class RequestParams {

	private final Map<String, String> params = new HashMap<String, String>();

	public Map<String, String> toMap() {
		return params;
	}

	/**
	 * 参数 URL 编码为 key=value&... ，null 值跳过
	 * */
	public static String encode(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (entry.getValue() != null) {
					// Each pair ends with &, so {a=1} gives a=1& and an empty map gives an empty
					// string. Pair order follows the HashMap.
					sb.append(URLEncoder.encode(entry.getKey(), "utf-8")).append("=").append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
