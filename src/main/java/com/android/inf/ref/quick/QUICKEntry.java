/*
 * Static entry points that a host app and its activities call for login, payment, real-name checks
 * and exit through an external SDK reached via QuickSdkAdapter. Application hooks go to static
 * adapter methods, while activity lifecycle calls go through QuickSdkAdapter.getInstance(act).
 * Login, logout and role reporting go through LoginUi.getInstance(act). Callbacks and session
 * values sit in public static fields, so sdkInit must run before any login call, because each
 * login variant hands the stored mLoginCallback to the dialog. Every Application-level hook
 * catches and prints any exception, so a failure there never reaches the host.
 */
package com.android.inf.ref.quick;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.widget.Toast;

import com.brivador.Logger;
import com.brivador.AppConfig;
import com.brivador.AppUtil;
import com.brivador.QuickSdkAdapter;
import com.brivador.LoginUi;
import com.brivador.inf.LoginCallback;
import com.brivador.ReportParams;

/** @noinspection all*/
public class QUICKEntry {
    /**
     * Tag for setAge's log line, taken from the class's simple name.
     */
    private static final String TAG = QUICKEntry.class.getSimpleName();
    /**
     * Product code read from manifest meta-data in appInit; stays null if that read or parse
     * throws.
     */
    public static String mAppid;
    public static String mUserid;
    public static String mToken;
    /**
     * Set by sdkInit and handed to LoginUi by every login variant; still null if a login runs
     * before sdkInit.
     */
    public static LoginCallback mLoginCallback;
    public static String mEmail;
    /**
     * Left null when the three-argument sdkInit overload is used.
     */
    public static SdkInitCallback mSdkInitCallback;
    public static LogoutCallback mLogoutCallback;
    /**
     * Replaced by both setExitCallback and exitGame; quitBySdk passes its callback straight
     * through without storing it here.
     */
    public static ExitCallback mExitCallback;
    public static QueryRealAuthCb mQueryRealAuthCb;
    /**
     * Orientation codes; mOrientation starts at the landscape value, 2.
     */
    public static int SCREEN_ORIENTATION_PORTRAIT = 1;
    public static int SCREEN_ORIENTATION_LANDSCAPE = 2;
    public static int SCREEN_ORIENTATION_SENSOR = 3;
    public static int mOrientation = SCREEN_ORIENTATION_LANDSCAPE;
    /**
     * Codes written into mLoginType by the login variants; each call assigns a single code rather
     * than combining them, so only the latest request type is kept.
     */
    public static int LOGIN_TYPE_INIT = 0;
    public static int LOGIN_TYPE_CUS = 1;
    public static int LOGIN_TYPE_PAY = 4;
    public static int LOGIN_TYPE_BND = 8;
    public static int LOGIN_TYPE_GAME = 16;
    public static int LOGIN_TYPE_FOCUS = 32;
    public static int mLoginType = LOGIN_TYPE_INIT;
    /**
     * Bind payload for loginForBnd, an empty JSON object until that method stores a caller value.
     */
    public static String mBindInfo = "{}";
    public static final String LOGIN_SDK_TYPE = "quick";
    /**
     * REAL_AUTH_STATUS_NO is a compile-time constant, so this forward reference yields -1 rather
     * than the default 0 of an uninitialised int.
     */
    public static int mAge = QUICKEntry.REAL_AUTH_STATUS_NO;
    public static int mRealAuthIdx = 0;
    public static final int REAL_AUTH_STATUS_NO = -1;
    public static final int REAL_AUTH_STATUS_INIT = 0;
    public static final int REAL_AUTH_STATUS_ERR = -100;

    public interface SdkInitCallback {
        void success();

        void fail();
    }

    public interface ExitCallback {
        void exit();

        void exitByGame();
    }

    public interface LogoutCallback {
        void onLogout();
    }

    /**
     * Registered through setRealAuthCallback; realAuth refuses to start a query while it is null.
     */
    public interface QueryRealAuthCb {
        void onSuccess(int status);
        void onFail(String tips);
    }

    /**
     * Always returns 0, whatever calls have been made before.
     */
    public static int getInitStatus() {
        return 0;
    }

    /**
     * The two steps sit in separate try blocks so a missing or unparsable QK_PRODUCT_CODE still
     * lets setupPay run.
     */
    public static void appInit(Application app) {
        Logger.logCaller();
        try {
            mAppid = AppUtil.parseValue(AppUtil.getMetaData(app, "QK_PRODUCT_CODE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            QuickSdkAdapter.setupPay(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appReg(Application app) {
        Logger.logCaller();
        try {
            QuickSdkAdapter.preload(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onConfigurationChanged(Application app, Configuration opt) {
        try {
            QuickSdkAdapter.onConfigChanged(app, opt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void attachBaseContext(Application app, Context base) {
        try {
            QuickSdkAdapter.attachBase(app, base);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onTerminate(Application app) {
        try {
            QuickSdkAdapter.onAppCreate(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static QuickSdkAdapter getInstance(Activity act) {
        return QuickSdkAdapter.getInstance(act);
    }

    /**
     * The callbacks are stored before onCreateSdk runs, so the login variants and anything reading
     * these fields afterwards find them in place.
     */
    public static void sdkInit(Activity act, SdkInitCallback sdkInitCallback, LoginCallback loginCallback, LogoutCallback logoutCallback) {
        mLoginCallback = loginCallback;
        mSdkInitCallback = sdkInitCallback;
        mLogoutCallback = logoutCallback;
        QuickSdkAdapter.getInstance(act).onCreateSdk(act);
    }

    /**
     * Passes a null init callback, leaving mSdkInitCallback null.
     */
    public static void sdkInit(Activity act, LoginCallback loginCallback, LogoutCallback logoutCallback) {
        sdkInit(act, null, loginCallback, logoutCallback);
    }

    public static void sdkInitEx(Activity activity) {
        getInstance(activity).initSdkDefault(activity);
    }

    public static void killApp(Activity act) {
        QuickSdkAdapter.getInstance(act).onDetach(act);
    }

    public static void requestStoragePermission(Activity act, int requestCode) {

    }

    public static void onSdkExitConfirm(Activity act) {
        QuickSdkAdapter.getInstance(act).exitSdk(act);
    }

    /**
     * Each login variant follows the same order: record mLoginType, then attach the stored login
     * callback and show the dialog, so anything reading mLoginType once the dialog is open sees
     * this request's type.
     */
    public static void loginCus(Activity act) {
        mLoginType = LOGIN_TYPE_CUS;
        LoginUi instance = LoginUi.getInstance(act);
        instance.setLoginCallback(mLoginCallback);
        instance.showLoginDialog();
    }

    public static void login(Activity act) {
        mLoginType = LOGIN_TYPE_INIT;
        LoginUi instance = LoginUi.getInstance(act);
        instance.setLoginCallback(mLoginCallback);
        instance.showLoginDialog();
    }

    public static void loginForGame(Activity act) {
        mLoginType = LOGIN_TYPE_GAME;
        LoginUi instance = LoginUi.getInstance(act);
        instance.setLoginCallback(mLoginCallback);
        instance.showLoginDialog();
    }

    public static void loginForPay(Activity act) {
        mLoginType = LOGIN_TYPE_PAY;
        LoginUi instance = LoginUi.getInstance(act);
        instance.setLoginCallback(mLoginCallback);
        instance.showLoginDialog();
    }

    /**
     * mBindInfo is overwritten before the dialog opens and keeps this value after the login ends,
     * until the next loginForBnd call.
     */
    public static void loginForBnd(Activity act, String bindInfo) {
        mBindInfo = bindInfo;
        mLoginType = LOGIN_TYPE_BND;
        LoginUi instance = LoginUi.getInstance(act);
        instance.setLoginCallback(mLoginCallback);
        instance.showLoginDialog();
    }

    public static void loginForFocus(Activity act) {
        mLoginType = LOGIN_TYPE_FOCUS;
        LoginUi instance = LoginUi.getInstance(act);
        instance.setLoginCallback(mLoginCallback);
        instance.showLoginDialog();
    }

    /**
     * Returns the same fixed code string without using any argument or reaching the adapter.
     */
    public static String locPay(Activity act, Handler handler, String out_order_no, String product_name, String amount, String ext, String mMinp) {
        return "200008";
    }

    /**
     * The order details go to initialize, and pay is then called on the object it returns.
     */
    public static void sPayEntry(Handler mh, Activity act, String product, String subject, String orderNo, String amount, String srcOrder, String srcData) {
        QuickSdkAdapter.getInstance(act)
                .initialize(mh, act, product, subject, orderNo, amount, srcOrder)
                .pay();
    }

    public static void signOut(Activity act) {
        LoginUi.getInstance(act).logoutSdk();
    }

    public static void uploadUserInfoByApp(Activity act, String userInfo) {
        LoginUi.getInstance(act).reportRoleInfo(userInfo);
    }

    public static void onResume(Activity act) {
        QuickSdkAdapter.getInstance(act).onResume(act);
    }

    public static void onRequestPermissionResult(Activity act, int requestCode, String[] permissions, int[] grantResults) {
        QuickSdkAdapter.getInstance(act).onPermissionsResult(act, requestCode, permissions, grantResults);
    }

    public static void onStart(Activity act) {
        QuickSdkAdapter.getInstance(act).onStart(act);
    }

    public static void onAttachedToWindow(Activity act) {
        QuickSdkAdapter.getInstance(act).onAttach(act);
    }

    public static void onRestart(Activity act) {
        QuickSdkAdapter.getInstance(act).onRestart(act);
    }

    public static void onStop(Activity act) {
        QuickSdkAdapter.getInstance(act).onStop(act);
    }

    public static void onPause(Activity act) {
        QuickSdkAdapter.getInstance(act).onPause(act);
    }

    public static void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        QuickSdkAdapter.getInstance(act).onActivityResult(act, requestCode, resultCode, data);
    }

    public static void setRealAuthCallback(QueryRealAuthCb cb) {
        mQueryRealAuthCb = cb;
    }

    /**
     * Without a callback from setRealAuthCallback, this logs an error, shows a short toast and
     * returns before any query reaches the adapter.
     */
    public static void realAuth(Activity act) {
        if (mQueryRealAuthCb == null) {
            Logger.logMessage("ERROR: realAuth mQueryRealAuthCb null");
            Toast.makeText(act, "未设置实名认证参数", Toast.LENGTH_SHORT).show();
            return;
        }
        QuickSdkAdapter.getInstance(act).queryRealAuth(act);
    }

    /**
     * Returns the static value last stored by setAge, or -1 before any call; the context is not
     * used.
     */
    public static int getAge(Context context) {
        return mAge;
    }

    /**
     * Updates the in-memory age and also stores it as a string under the report key sdkAge, so
     * getAge and ReportParams both see the new value.
     */
    public static void setAge(Context context, int age) {
        String method = AppConfig.callerName();
        Logger.logMessage(TAG, method, "age=" + age);
        QUICKEntry.mAge = age;
        ReportParams.putParam(context, "sdkAge", String.valueOf(age));
    }

    public static void onTrimMemory(int level) {
        QuickSdkAdapter.ignoreCode(level);
    }

    public static void onLowMemory() {
        QuickSdkAdapter.noopInit();
    }

    public static void onDestroy(Activity act) {
        QuickSdkAdapter.getInstance(act).onDestroy(act);
    }

    public static void onNewIntent(Activity act, Intent intent) {
        QuickSdkAdapter.getInstance(act).onNewIntent(act, intent);
    }

    /**
     * Kept only as the report parameter sdkUidFb; no field in this class holds it.
     */
    public static void setSdkUid(Context context, String sdkUid) {
        ReportParams.putParam(context, "sdkUidFb", sdkUid);
    }

    public static void setExitCallback(ExitCallback cb) {
        mExitCallback = cb;
    }

    /**
     * The callback is stored before the adapter call, so mExitCallback is set even if exitGame
     * throws; in that case the exception is printed and 0 is returned.
     */
    public static int exitGame(Activity act, ExitCallback cb) {
        int ret = 0;
        mExitCallback = cb;
        try {
            ret = getInstance(act).exitGame(act, cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unlike exitGame, this leaves mExitCallback untouched and returns nothing; exceptions are
     * printed and swallowed.
     */
    public static void quitBySdk(Activity act, ExitCallback quitCb) {
        try {
            getInstance(act).exitWithCallback(act, quitCb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
