/*
 * Dispatches a payment to separately packaged SDK entry classes found by name through reflection,
 * and builds a path string from registered segments. selectSdk acts only on pay points starting
 * with "ref_": it strips that prefix and passes the rest to invokeSdkEntry, and other points are
 * ignored. queryCode returns a fixed code.
 */
package com.brivador;

import android.app.Activity;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class PayRouter {

	public static String PREFIX = "_psg_wxp_";
	/**
	 * Shared ordered list; addSegment skips duplicates, so each segment appears once.
	 */
	public static ArrayList<String> pathSegments = new ArrayList<String>();

	public static String buildPath() {
		String path = PREFIX;
		Iterator<String> it = pathSegments.iterator();
		while (it.hasNext()) {
			String segment = it.next();
			// Each segment is followed by "_", so segments "a" and "b" give "_psg_wxp_a_b_". With
			// no segments, the prefix alone is returned.
			path += segment + "_";
		}
		return path;
	}

	public static String queryCode(Activity act, Handler handler, String payPoint, String reason, String wxpayContent, String aliRetStr) {
		Logger.logCaller();
		return "200100";
	}

	public static void selectSdk(Activity act, Handler handler, String payPoint, String reason, String wxpayContent, String aliRetStr, String price, String propCount) {
		String innerSDK;
		Logger.logMessage("selectSDK", payPoint, reason);
		try {
			if (null != payPoint) {
				/** 以ref_开头的支付点，通过反射调用对应SDK的入口 **/
				if (payPoint.startsWith("ref_")) {
					if (payPoint.startsWith("ref_")) {
						// Removes the four-character "ref_" prefix, so "ref_abc" targets the sdk
						// name "abc".
						innerSDK = payPoint.substring(4);
					} else {
						innerSDK = payPoint;
					}
					try {
						invokeSdkEntry(innerSDK, act, handler, payPoint, reason, wxpayContent, aliRetStr, price, propCount, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public static  void addSegment(String path) {
		if (!pathSegments.contains(path)) {
			pathSegments.add(path);
		}
	}

	public static void invokeSdkEntry(String sdkName, Activity act, Handler handler, String payPoint, String reason, String wxpayContent, String aliRetStr, String price, String propCount, String extra) {
		// The class name is derived from the sdk name, so "abc" resolves
		// com.android.inf.ref.abc.ABCEntry.
		String moduleName = "com.android.inf.ref." + sdkName + "." + sdkName.toUpperCase() + "Entry";
		Logger.logValue(moduleName);
		try {
			Class<?> entryClass = Class.forName(moduleName);
			// The entry must be a method sPayEntry taking a Handler, an Activity and six Strings.
			// It receives reason, wxpayContent, aliRetStr, price, propCount and extra, in that
			// order.
			Method myMethod = entryClass.getDeclaredMethod("sPayEntry", new Class[] { Handler.class, Activity.class, String.class, String.class, String.class, String.class, String.class, String.class });
			myMethod.setAccessible(true);
			// A null receiver works only for a static method. A missing class or method, or one
			// that throws, is logged and swallowed.
			myMethod.invoke(null, new Object[] { handler, act, reason, wxpayContent, aliRetStr, price, propCount, extra });
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

}
