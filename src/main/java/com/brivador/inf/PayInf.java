/*
 * Payment module entry: init sets up AppUtil and its server address, and exit clears that address,
 * so init must precede any payment or report.
 */
package com.brivador.inf;

import android.app.Activity;

import com.brivador.AppUtil;
import com.brivador.Logger;

/**
 * 支付模块入口
 * */
public class PayInf {

	/**
	 * 初始化时先调用它
	 * */
	public static void init(Activity act) {
		Logger.logCaller();
		AppUtil.init(act);
	}

	/**
	 * 退出时释放 init 设置的内容
	 * */
	public static void exit() {
		Logger.logCaller();
		AppUtil.serverUrl = null;
	}
}
