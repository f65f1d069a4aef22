package com.quicksdk;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for QuickSDK's extended functions. Only the real-name query (105) exists, and only
 * once a test has given its result in {@link #realNameResult}, or a run in -Dquick.realname.
 */
public class Extend {

    public static final int REAL_NAME = 105;
    public static JSONObject realNameResult = null;

    private static final Extend instance = new Extend();

    public static Extend getInstance() {
        return instance;
    }

    public boolean isFunctionSupported(int funcType) {
        return funcType == REAL_NAME && (realNameResult != null || System.getProperty("quick.realname") != null);
    }

    public void callFunctionWithParamsCallBack(Activity activity, int funcType, BaseCallBack callBack) {
        QuickSDK.record("callFunction " + funcType);
        if (!isFunctionSupported(funcType)) {
            QuickSDK.post(() -> callBack.onFailed("unsupported"));
            return;
        }
        JSONObject result;
        try {
            result = realNameResult != null ? realNameResult : new JSONObject(System.getProperty("quick.realname"));
        } catch (Exception e) {
            QuickSDK.post(() -> callBack.onFailed(e.getMessage()));
            return;
        }
        QuickSDK.post(() -> callBack.onSuccess(result));
    }
}
