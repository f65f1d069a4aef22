/*
 * Tracks first-use and last-login dates in the shared config store and decides on daily reporting.
 * These methods write regDt only while it is empty, update lastLoginDt on each recorded login, and
 * keep a server-set switch in RetentionSrvFlag. shouldRecordLogin checks the server statistic
 * flag, the switch and today's date before storing the date and sending report 102, and it returns
 * false on every path.
 */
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
	public static void updateLoginDate(Context context) {
		Logger.logCaller();
		try {
			String nowDate = AppUtil.getDateString();
			// 第一次请求
			if (AppUtil.isEmpty(AppUtil.loadConfig(context, "regDt", ""))) {
				AppUtil.saveConfig(context, "regDt", nowDate);
			}
			AppUtil.saveConfig(context, "lastLoginDt", nowDate);
		} catch (Exception e) {
		}
	}

	/**
	 * 设置 更新服务器传过来的标志
	 * */
	public static void setRetentionFlag(Context context, String value) {
		Logger.logCaller();
		try {
			AppUtil.saveConfig(context, "RetentionSrvFlag", value);
		} catch (Exception e) {
		}
	}

	/**
	 * 获取激活时间
	 * */
	public static String getRegDate(Context context) {
		return AppUtil.formatDate(AppUtil.loadConfig(context, "regDt", ""));
	}

	/**
	 * 获取最后登录时间
	 * */
	public static String getLastLoginDate(Context context) {
		return AppUtil.formatDate(AppUtil.loadConfig(context, "lastLoginDt", ""));
	}

	/**
	 * 激活的时间间隔
	 * */
	public static long getRetentionDays(Context context) {
		Logger.logCaller();
		String nowDate = AppUtil.getDateString();
		long checkDays = 0;
		try {
			// Today is the default, so an unrecorded regDt gives 0 days.
			String startDate = AppUtil.loadConfig(context, "regDt", nowDate);
			String pattern = "yyyyMMdd";
			SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
			Date startDateD = df.parse(startDate);
			Date nowDateD = new Date(System.currentTimeMillis());
			// Whole days are truncated and the stored date parses to local midnight, so at 23:00
			// on the day after registration the result is 1. A parse failure leaves 0.
			checkDays = (nowDateD.getTime() - startDateD.getTime()) / 1000 / 3600 / 24;
		} catch (Exception e) {
		}
		Logger.logValue("ret=" + checkDays);
		return checkDays;
	}

	/**
	 * 获取是否更新过服务器标志
	 * */
	public static int getRetentionFlag(Context context) {
		Logger.logCaller();
		int ret = 0;
		try {
			// A missing flag defaults to "0", which shouldRecordLogin treats as disabled.
			ret = AppUtil.parseInt(AppUtil.loadConfig(context, "RetentionSrvFlag", "0"));
		} catch (Exception e) {
		}
		Logger.logValue("ret=" + ret);
		return ret;
	}

	/**
	 * 当天首次登录时记录登录日期并上报
	 * */
	public static boolean shouldRecordLogin(Context context) {
		Logger.logCaller();
		try {
			// A statFlag of 1 from the server config turns recording off entirely.
			if (ServerConfig.getInstance().statFlag == 1) {
				return false;
			}

			// 如果服务器设置不记录您留存则不记录用户留存
			int retentionFlag = RetentionStats.getRetentionFlag(context);
			if (retentionFlag <= 0) {
				return false;
			}

			// 今天已经登录过，则不再上报
			String nowDate = AppUtil.getDateString();
			String lastLoginDate = AppUtil.loadConfig(context, "lastLoginDt", "0");

			Logger.logValue("STAT_LAST_LOGIN_DT=" + lastLoginDate);
			// Compares date strings; the default "0" never matches, so the first call ever goes on
			// to record.
			if (!AppUtil.isEmpty(nowDate) && nowDate.equals(lastLoginDate)) {
				return false;
			}
			// The date is saved before the report is sent, so a failing report still counts today
			// as done.
			AppUtil.saveConfig(context, "lastLoginDt", nowDate);
			ReportManager.getInstance(context).report(102);

		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.logValue("ret=" + false);
		return false;
	}
}
