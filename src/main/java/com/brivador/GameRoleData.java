/*
 * Process-wide holder for the role the game last reported; every field starts empty, and
 * QuickSdkAdapter.pay copies most of them into the payment request.
 */
package com.brivador;

/**
 * 游戏上报的角色信息
 * */
public class GameRoleData {
	public static String roleId = "";
	public static String roleName = "";
	public static String roleLevel = "";
	public static String roleVip = "";
	public static String roleServId = "";
	public static String roleServName = "";
	public static String roleSex = "";
	public static String roleBalance = "";
	public static String roleExtra = "";
}
