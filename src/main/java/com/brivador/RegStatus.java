/*
 * Lazily created singleton that keeps the application context and reads the saved reg_status
 * value, which is empty when nothing was stored.
 */
package com.brivador;

import android.content.Context;

/**
 * 保存的注册状态
 * */
public class RegStatus {
	private static RegStatus instance;
	private final Context context;

	private RegStatus(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized RegStatus getInstance(Context context) {
		if (instance == null) {
			instance = new RegStatus(context);
		}
		return instance;
	}

	public String getStatus() {
		return AppConfig.loadConfig(context, "reg_status", "");
	}
}
