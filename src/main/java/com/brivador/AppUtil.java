/*
 * Static helpers shared by the SDK. init sets serverUrl from ChannelConfig.secretA, and the report
 * and order requests post to that address, so init must run before them. The config, number and
 * hash helpers forward to AppConfig or FileUtils. The date, string, device and Base64 helpers use
 * the platform classes and return an empty string for null or unreadable input instead of
 * throwing.
 */
package com.brivador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil {

	/** 上报、下单和订单查询的地址，init 时设置 */
	public static String serverUrl;

	/**
	 * 初始化：保存应用上下文并设置服务器地址
	 * */
	public static void init(Activity act) {
		Logger.logCaller();
		// Prepares AppConfig from this activity before the server address is built.
		AppConfig.getInstance(act);
		// Appends the fixed path to the base held in ChannelConfig.secretA, so a base B gives
		// B/g/sg/pt.jsp.
		serverUrl = ChannelConfig.secretA + "/g/sg/pt.jsp";
	}

	public static boolean isEmpty(String str) {
		return AppConfig.isEmpty(str);
	}

	public static int parseInt(String intstr) {
		return AppConfig.parseInt(intstr);
	}

	public static String loadConfig(Context context, String key, String defaultData) {
		return AppConfig.loadConfig(context, key, defaultData);
	}

	public static void saveConfig(Context context, String key, String value) {
		AppConfig.saveConfig(context, key, value);
	}

	public static String getPref(Context context, String key) {
		return getPref(context, key, "");
	}

	public static String getPref(Context context, String key, String defaultData) {
		return AppConfig.loadConfig(context, key, defaultData);
	}

	public static void setPref(Context context, String key, String value) {
		AppConfig.saveConfig(context, key, value);
	}

	public static String md5(String str) {
		// A null input is hashed as the empty string, and the text is taken as UTF-8 bytes so the
		// digest does not depend on the platform charset.
		return FileUtils.bytesMd5(normalize(str).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 当天日期 yyyyMMdd
	 * */
	public static String getDateString() {
		return now("yyyyMMdd");
	}

	public static String getTimeString() {
		return now("yyyyMMddHHmmss");
	}

	public static String getLogTime() {
		return now("yyyy-MM-dd HH:mm:ss.SSS");
	}

	private static String now(String pattern) {
		// A fresh SimpleDateFormat per call keeps callers on different threads from sharing one,
		// which that class does not support; the default locale and time zone decide the output.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	/**
	 * yyyyMMdd 转为 yyyy-MM-dd，无法解析时返回空串
	 * */
	public static String formatDate(String date) {
		try {
			// The parser is lenient by default, so an out-of-range month or day rolls over instead
			// of failing; only text the pattern cannot read at all, or null, reaches the catch.
			Date d = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(date);
			return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(d);
		} catch (Exception e) {
			return "";
		}
	}

	public static String normalize(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 取 open 与 close 之间的内容，找不到时返回空串
	 * */
	public static String substringBetween(String str, String open, String close) {
		if (str == null) {
			return "";
		}
		int start = str.indexOf(open);
		if (start < 0) {
			return "";
		}
		// The search for close starts after open: for str a[x]b with open "[" and close "]", start
		// moves from 1 to 2, end is 3, and the result is x.
		start += open.length();
		int end = str.indexOf(close, start);
		return end < 0 ? "" : str.substring(start, end);
	}

	public static String getDeviceId() {
		try {
			// Returns an empty string both when the setting is missing and when the lookup throws,
			// for example before AppConfig.appContext is available.
			return normalize(Settings.Secure.getString(AppConfig.appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceModel() {
		return normalize(Build.MODEL);
	}

	public static String getOsVersion() {
		return normalize(Build.VERSION.RELEASE);
	}

	/**
	 * 公共上报参数
	 * */
	public static String getCommonParams() {
		return ReportParams.toQueryString(AppConfig.appContext);
	}

	/**
	 * 读取 AndroidManifest 中的 meta-data
	 * */
	public static Object getMetaData(Context context, String key) throws PackageManager.NameNotFoundException {
		// Throws NameNotFoundException for an unknown package. If the manifest has no meta-data,
		// metaData is null and the get call throws a NullPointerException that is not caught here.
		return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key);
	}

	public static String parseValue(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the view intent start from a non-activity context such as the application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 本地保存的会话记录的编码，decode 无法解析时返回空串
	 * */
	public static String encode(String str) {
		// NO_WRAP keeps the output on one line, which the string comparison in decode depends on.
		return Base64.encodeToString(normalize(str).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decode(String str) {
		try {
			String decoded = new String(Base64.decode(normalize(str), Base64.NO_WRAP), StandardCharsets.UTF_8);
			// Re-encoding the decoded text and comparing it with the input rejects any input that
			// is not exactly what encode would produce. In that case, and for null, the result is
			// empty.
			return encode(decoded).equals(str) ? decoded : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 服务器协议的解码
	 * */
	public static byte[] decode(byte[] data) {
		// Delegates to AppConfig.xorBytes and is unrelated to the Base64 pair above.
		return AppConfig.xorBytes(data);
	}
}
