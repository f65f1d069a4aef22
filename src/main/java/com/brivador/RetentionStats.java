package com.brivador;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 游戏留存统计
 * */
public class RetentionStats {

	/**
	 * 设置 应用启动时间
	 * */
	public static void updateLoginDate(Context mContext) {
		Logger.logCaller();
		try {
			String nowDate = AppUtil.getDateString();
			// 第一次请求
			if (AppUtil.isEmpty(AppUtil.loadConfig(mContext, "regDt", ""))) {
				AppUtil.saveConfig(mContext, "regDt", nowDate);
			}
			AppUtil.saveConfig(mContext, "lastLoginDt", nowDate);
		} catch (Exception e) {
		}
	}

	/**
	 * 设置 更新服务器传过来的标志
	 * */
	public static void setRetentionFlag(Context mContext, String value) {
		Logger.logCaller();
		try {
			AppUtil.saveConfig(mContext, "RetentionSrvFlag", value);
		} catch (Exception e) {
		}
	}

	/**
	 * 获取激活时间
	 * */
	public static String getRegDate(Context mContext) {
		return AppUtil.formatDate(AppUtil.loadConfig(mContext, "regDt", ""));
	}

	/**
	 * 获取最后登录时间
	 * */
	public static String getLastLoginDate(Context mContext) {
		return AppUtil.formatDate(AppUtil.loadConfig(mContext, "lastLoginDt", ""));
	}

	/**
	 * 激活的时间间隔
	 * */
	public static long getRetentionDays(Context mContext) {
		Logger.logCaller();
		String nowDate = AppUtil.getDateString();
		long checkDays = 0;
		try {
			String startDate = AppUtil.loadConfig(mContext, "regDt", nowDate);
			String pattern = "yyyyMMdd";
			SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
			Date startDateD = df.parse(startDate);
			Date nowDateD = new Date(System.currentTimeMillis());
			checkDays = (nowDateD.getTime() - startDateD.getTime()) / 1000 / 3600 / 24;
		} catch (Exception e) {
		}
		Logger.logValue("ret=" + checkDays);
		return checkDays;
	}

	/**
	 * 获取是否更新过服务器标志
	 * */
	public static int getRetentionFlag(Context mContext) {
		Logger.logCaller();
		int ret = 0;
		try {
			ret = AppUtil.parseInt(AppUtil.loadConfig(mContext, "RetentionSrvFlag", "0"));
		} catch (Exception e) {
		}
		Logger.logValue("ret=" + ret);
		return ret;
	}

	/**
	 * 当天首次登录时记录登录日期并上报
	 * */
	public static boolean shouldRecordLogin(Context mContext) {
		Logger.logCaller();
		try {
			if (ServerConfig.getInstance().statFlag == 1) {
				return false;
			}

			// 如果服务器设置不记录您留存则不记录用户留存
			int firstFlag = RetentionStats.getRetentionFlag(mContext);
			if (firstFlag <= 0) {
				return false;
			}

			// 今天已经登录过，则不再上报
			String nowDate = AppUtil.getDateString();
			String lastLoginDate = AppUtil.loadConfig(mContext, "lastLoginDt", "0");

			Logger.logValue("STAT_LAST_LOGIN_DT=" + lastLoginDate);
			if (!AppUtil.isEmpty(nowDate) && nowDate.equals(lastLoginDate)) {
				return false;
			}
			AppUtil.saveConfig(mContext, "lastLoginDt", nowDate);
			ReportManager.getInstance(mContext).report(102);

		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.logValue("ret=" + false);
		return false;
	}
}
