/*
 * Interface through which login reports failure, success, onSuccessNoAccout and close.
 */
package com.brivador.inf;

/**
 * 登录结果回调
 * */
public interface LoginCallback {
	void onFail(String method, String type, String reason);

	void onSuccess(String method, String type, String extra);

	void onSuccessNoAccout();

	void onClose();
}
