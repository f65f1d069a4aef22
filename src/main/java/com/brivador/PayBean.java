/*
 * Carries one purchase's price, order id, description, item name and count as public strings.
 * price defaults to "0" and the rest to "". toString joins them into a single bracketed line.
 */
package com.brivador;

public class PayBean {

	public String price = "0";
	public String orderId = "";
	public String desc = "";
	public String propName = "";
	public String propCnt = "";

	@Override
	public String toString() {
		return "Bean[ "
				+ "price=" + price + ","
				+ "orderid=" + orderId + ","
				+ "desc=" + desc + ","
				+ "propName=" + propName+ ","
				+ "propCnt=" + propCnt
				+ " ]";
	}
}
