/*
 * Eagerly created singleton for server-sent settings; statFlag starts at 0.
 */
package com.brivador;

/**
 * 服务器下发的配置
 * */
public class ServerConfig {
	private static final ServerConfig instance = new ServerConfig();

	/** 1: 不做留存统计 */
	public int statFlag = 0;

	public static ServerConfig getInstance() {
		return instance;
	}
}
