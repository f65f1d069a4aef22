package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.brivador.AppConfig;
import com.brivador.HotUpdate;
import com.brivador.Logger;

/**
 * Java side of the Lua bridge. Lua registers its callback with setCallback and sends each
 * command with callAsync; commands run on the activity's handler (message 20001).
 */
public class FuncFromNative {

    private static final String TAG = "[FuncFromNative]";

    public static int mCallbackId = 0;
    private static Activity mActivity;
    private static Handler mHandler;
    private static boolean mHotupStarted = false;

    public static void init(Activity act, Handler handler) {
        Logger.logMessage(TAG, "init");
        mActivity = act;
        mHandler = handler;
        // 每次启动只检查一次热更新
        if (!mHotupStarted) {
            mHotupStarted = true;
            new HotUpdate().init(act);
        }
    }

    /**
     * Called by Lua with the id of the function that receives platCallNative's data.
     */
    public static void setCallback(int luaFunctionId) {
        Logger.logMessage(TAG, "setCallback", "" + luaFunctionId);
        mCallbackId = luaFunctionId;
    }

    /**
     * Called by Lua for each command; args is the command's JSON text.
     */
    public static void callAsync(String cmd, String args) {
        Logger.logMessage(TAG, "callAsync", cmd, args);
        Message msg = mHandler.obtainMessage(20001);
        Bundle data = new Bundle();
        data.putString("cmd", cmd);
        data.putString("args", args);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    /**
     * The files dir with a trailing "/", where HotUpdate keeps update/ and down/. It works before
     * init, because the Application has set up AppConfig.
     */
    public static String getHotupDir() {
        return AppConfig.getFilesDirPath();
    }

    /**
     * Path of the main expansion file: Android/obb/package/main.versionCode.package.obb
     */
    public static String getObbFile() {
        String pkg = mActivity.getPackageName();
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + pkg + "/main." + AppConfig.infoMap.get("versionCode") + "." + pkg + ".obb";
    }
}
