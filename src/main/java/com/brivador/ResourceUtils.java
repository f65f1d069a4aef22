/*
 * Looks up resource ids by name and type in the app's own package through Resources.getIdentifier;
 * the layout, string and id lookups are thin wrappers. getIdentifier returns 0 when nothing
 * matches, while -1 comes back only if the lookup itself throws.
 */
package com.brivador;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtils {

	public static int getLayoutId(Context context, String name) {
		return getResourceId(context, name, "layout");
	}

	public static int getStringId(Context context, String name) {
		return getResourceId(context, name, "string");
	}

	/**
	 * 通过类型获取资源ID
	 * */
	public static int getResourceId(Context context, String name, String type) {
		try {
			Resources resources = context.getResources();
			String pkgName = context.getPackageName();
			return resources.getIdentifier(name, type, pkgName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 通过名字获取View的ID
	 * */
	public static int getViewId(Context context, String name) {
		return getResourceId(context, name, "id");
	}
}
