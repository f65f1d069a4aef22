/*
 * Holds channel settings as static fields. The static initializer runs once on first use and
 * replaces each entry of encodedNames and encodedValues in place with its AppUtil.decode result,
 * so encodedValues must be at least as long as encodedNames or class loading throws.
 * getChannelName maps "NRACE" to "race" and otherwise returns the channel unchanged.
 */
package com.brivador;

/**
 * 用于定义渠道配置信息
 */
public class ChannelConfig {

	/** 渠道号 **/
	public static String channel = "";
	public static String secretA;
	public static String secretB;
	public static String secretC;

	public static String[] encodedNames = new String[] { "" };

	public static String[] encodedValues = new String[] { "" };

	static {
		if ("".equalsIgnoreCase(channel)) {
			ChannelConfig.secretA = AppUtil.decode("");
			ChannelConfig.secretB = AppUtil.decode("");
		}
		ChannelConfig.secretC = AppUtil.decode("");

		int len = encodedNames.length;
		for (int i = 0; i < len; i++) {
			ChannelConfig.encodedNames[i] = AppUtil.decode(ChannelConfig.encodedNames[i]);
			ChannelConfig.encodedValues[i] = AppUtil.decode(ChannelConfig.encodedValues[i]);
		}
	}

	/** 获取渠道值 **/
	public static String getChannelName() {
		if ("".equals(ChannelConfig.channel)) {
			return "";
		}
		if ("".equals(ChannelConfig.channel)) {
			return "shoot";
		}
		if ("NRACE".equals(ChannelConfig.channel)) {
			return "race";
		}
		return ChannelConfig.channel;
	}
}
