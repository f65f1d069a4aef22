/*
 * Gathers app-wide helpers around one process-wide Context. A lazily created instance fills a
 * shared static map with package version data and manifest vendor fields. Static helpers read and
 * write string settings in a private SharedPreferences file, delete directory contents, parse
 * numbers with zero fallbacks and print debug logs gated by Logger. getFilesDirPath reads the
 * static context, so getInstance or the constructor must run before it.
 */
package com.brivador;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class AppConfig {

	private static final String TAG = AppConfig.class.getSimpleName();
	/**
	 * Shared by every instance. The constructor adds packageName, versionCode, versionName,
	 * vendortype and _vtid, and building it again overwrites the same keys.
	 */
	public static HashMap<String, String> infoMap = new HashMap<String, String>();
	public static AppConfig instance;
	public static Context appContext = null;

	/**
	 * Stores the context statically before collecting anything, so helpers that read appContext
	 * see it. Package info is collected first, then the vendor name and id from manifest metadata.
	 */
	public AppConfig(Context context) {
		AppConfig.appContext = context;
		collectPackageInfo(context);
		infoMap.put("vendortype", readVendorName(context));
		infoMap.put("_vtid", readVendorId(context));
	}

	/**
	 * 获取单例
	 * */
	public static AppConfig getInstance(Context context) {
		callerName();
		// Only the application context is kept, so an Activity passed in is not held statically.
		// Once the field is set, contexts from later calls are ignored.
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
		// Lazy creation with no locking; the first caller's context decides what the instance
		// reads.
		if (instance == null) {
			instance = new AppConfig(appContext);
		}
		return instance;
	}

	/**
	 * 获取调用者名称
	 * */
	public static String callerName() {
		try {
			// Index 0 of a fresh exception's trace is callerName itself and index 1 is its caller.
			// For example, a call from getFilesDirPath yields "[getFilesDirPath]".
			StackTraceElement[] stacktraces = new Exception().getStackTrace();
			return "[" + stacktraces[1].getMethodName() + "]";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 保存配置值到 dle_cfg_cmn
	 * */
	public static void saveConfig(Context context, String key, String value) {
		// Exceptions from the write are swallowed, so a failed save leaves the old value without
		// any notice.
		try {
			putPref(context, "dle_cfg_cmn", key, value);
		} catch (Exception e) {
		}
	}

	/**
	 * 将文件根据参数写到相应位置
	 * */
	public static void putPref(Context context, String filename, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = prefs.edit();
		localEditor.putString(key, value);
		// commit writes synchronously and returns only after the value is stored, unlike apply.
		localEditor.commit();
	}

	/**
	 * 删除文件
	 * */
	public static void deleteRecursive(File fileOrDirectory) {
		String method = callerName();
		try {
			// listFiles returns null for a plain file or an unreadable directory, and then nothing
			// is deleted. The directory passed in is never removed itself; only its contents are.
			File[] files = fileOrDirectory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						files[i].delete();
						logDebug(method, "delete " + files[i].getAbsolutePath());
					} else if (files[i].isDirectory()) {
						// Recursion empties a subdirectory first because File.delete fails on a
						// non-empty directory. The delete that follows then removes the emptied
						// directory.
						deleteRecursive(files[i]);
					}
					files[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Debug信息输出
	 * 
	 * 入参：String数组
	 * 
	 * 输出：时间 : 标签 ： 打印内容
	 */
	public static void logDebug(String tag, String... messages) {
		// Returns at once unless Logger.setLogLevel has been given a level of 1 or more.
		if (Logger.logEnabled == false) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		for (String word : messages) {
			sb.append(word);
			sb.append(",");
		}
		String log = sb.toString();
		// Drops the trailing separator, so messages "a" and "b" build "a,b," and log "a,b". An
		// empty messages array yields "".
		if (log.endsWith(",")) {
			log = log.substring(0, log.length() - 1);
		}
		String sdf = AppUtil.getLogTime();
		String logMessage = sdf + " " + log;
		// Every message is logged at error priority under the tag "GM:" plus the given tag.
		Log.e("GM:" + tag, logMessage);
	}

	/**
	 * 判断是否为null或者等于空字串
	 * */
	public static boolean isEmpty(String str) {
		if (str == null || "".equals(str)) {
			return true;
		}
		return false;
	}

	/**
	 * 进行异或操作
	 * */
	public static byte[] xorBytes(byte[] msg) {
		if (msg == null) {
			return null;
		}
		byte[] buf = new byte[msg.length];
		for (int i = 0; i < msg.length; i++) {
			// Each byte is XORed with its index truncated to a byte, so position 0 is unchanged
			// and index 256 acts like 0. Applying the method twice restores the input.
			buf[i] = (byte) (msg[i] ^ i);
		}
		return buf;
	}

	/**
	 * 解析成Long
	 * */
	public static long parseLong(String originStr) {
		long result = 0;
		try {
			// Null, blank or malformed input, and values outside long range, fall back to 0.
			// Callers cannot tell this apart from a real 0.
			result = Long.parseLong(originStr);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * 获取file文件夹的绝对路径
	 * */
	public static String getFilesDirPath() {
		String method = callerName();
		logDebug(TAG, method);
		String result = "";
		try {
			// Needs appContext to be set; if it is null, the exception is caught and "" is
			// returned.
			result = appContext.getFilesDir().getAbsolutePath();
			// Normalizes separators and adds a trailing slash, e.g. "/data/user/0/pkg/files"
			// becomes "/data/user/0/pkg/files/", so a file name can be appended directly.
			result = result.replace("\\", "/");
			if (!result.isEmpty() && !result.endsWith("/")) {
				result += "/";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logDebug(TAG, method + result);
		return result;
	}

	/**
	 * 解析渠道信息
	 * */
	public static String readVendorName(Context context) {
		String vendorName = "";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// If the manifest has no metadata bundle, the exception is caught and "" is returned.
			// A missing key makes Bundle.getString return null.
			vendorName = info.metaData.getString("PARAM_VTNAME");
		} catch (Exception e) {
		}
		return vendorName;
	}

	/**
	 * 读取文件信息
	 * */
	public static String loadConfig(Context context, String key, String defaultData) {
		return getPref(context, "dle_cfg_cmn", key, defaultData);
	}

	/**
	 * 读取配置文件
	 * */
	public static String getPref(Context context, String filename, String key, String defaultData) {
		SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultData);
	}

	/**
	 * 转为Integer
	 * */
	public static int parseInt(String intstr) {
		int result = 0;
		// Null and empty strings return 0 without throwing. Other bad text or overflow also gives
		// 0.
		if (intstr == null || intstr.length() == 0) {
			return result;
		}
		try {
			result = Integer.valueOf(intstr);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * read vendor id
	 * */
	public static String readVendorId(Context context) {
		String vendorId = "9999";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing key or missing metadata gives "9999". The parseInt call below only
			// confirms the string is numeric.
			vendorId = String.valueOf(info.metaData.getInt("PARAM_VTID", 9999));
			Integer.parseInt(vendorId);
		} catch (Exception e) {
			vendorId = "9999";
		}
		return vendorId;
	}

	/**
	 * 收集应用信息
	 * */
	public static void collectPackageInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			// Flags 0 request basic PackageInfo, which is enough for versionCode and versionName.
			// On failure these map keys are simply not added.
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			infoMap.put("packageName", pi.applicationInfo.packageName);
			infoMap.put("versionCode", String.valueOf(pi.versionCode));
			infoMap.put("versionName", pi.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
