/*
 * Bridges a Lua game engine with Java platform services. Lua commands arrive on mHandler as
 * message 20001 and are routed by nativeCallAsync to login, payment, report, install and exit
 * helpers. Results go back as JSON strings through platCallNative, which always delivers them on
 * the GL thread. onCreate has a required order: it checks permissions and prunes hot-update files
 * before super.onCreate, then sets the static mAct that most helpers use, then registers the
 * QUICKEntry callbacks. Login state lives in mLastLoginCpid, mLastSessionRecord,
 * mLastSessionErrCnt and mLastLoginType, and the first three are mirrored in preferences so they
 * survive restarts.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.inf.ref.quick.QUICKEntry;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.brivador.AppUtil;
import com.brivador.AppConfig;
import com.brivador.FileUtils;
import com.brivador.LoginUi;
import com.brivador.Logger;
import com.brivador.PayManager;
import com.brivador.RegStatus;
import com.brivador.ReportManager;
import com.brivador.ReportParams;
import com.brivador.entry.ui.WebViewDialog;
import com.brivador.inf.LoginCallback;
import com.brivador.inf.PayInf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each lifecycle override first checks the inherited mCocosActivityInitOk flag. When it is false,
 * the override returns before calling super or forwarding the event to QUICKEntry, so a failed
 * engine start leaves the SDK untouched.
 */
public class AppActivity extends Cocos2dxActivity {

    private static final String TAG = "[AppActivity]";

    /**
     * 申请权限的请求码
     */
    public static final int SDK_PERMISSION_REQUEST_CODE = 30000;
    /**
     * The value 30100 differs from the base code only so that each request can be told apart in
     * logs. onRequestPermissionsResult handles both codes in the same branch.
     */
    public static final int SDK_PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = SDK_PERMISSION_REQUEST_CODE + 100; //30100

    /**
     * 所需要申请的权限数组
     */
    String[] mPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set by requestPermissionEx. It is 1 when WRITE_EXTERNAL_STORAGE is granted or the device is
     * below Android M, and 0 while that permission is still missing. It is static, so it can be
     * read without an activity reference.
     */
    public static int mIsStorageReadable;

    /**
     * 保存没有授予权限的权限
     */
    List<String> mPermissionList = new ArrayList<>();
    /**
     * Assigned in onCreate only after the engine reports a successful start. Helpers, SDK calls
     * and preference reads use this static reference instead of this.
     */
    public static Activity mAct;

    // 20001: 异步执行native命令; 20011: 通知游戏确认退出
    public Handler mHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // these branches run on the UI thread. For 20001, the Bundle supplies cmd and args,
        // defaulting to "" and "{}". An empty cmd matches no branch in nativeCallAsync. Message
        // 20011 comes from mExitCallback.exitByGame and asks Lua to confirm the exit.
        @Override
        public void handleMessage(Message msg) {
            Logger.logMessage(TAG, "handleMessage", "" + msg.what);
            if (msg.what == 20001) {
                Bundle args = msg.getData();
                String cmd = args.getString("cmd", "");
                String intext = args.getString("args", "{}");
                nativeCallAsync(cmd, intext);
            }
            else if (msg.what == 20011) {
                // Builds {"cmd":"onExitConfirm"} and sends it to Lua. The game decides whether to
                // call quitGame afterwards.
                try {
                    JSONObject json = new JSONObject();
                    json.put("cmd", "onExitConfirm");

                    platCallNative(json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sequence number stamped as idx on every upload. onCreate restores it from m_upload_idx_key,
     * and upload saves it after each increment, so it keeps rising across launches.
     */
    static int m_upload_idx = 0;
    private static final String m_upload_idx_key = "upload_idx_key";

    /**
     * Receives the SDK's real-name age check started by realAuth. Both outcomes send cmd
     * onRealAuth to Lua. A failure reports the age currently held in QUICKEntry.mAge together with
     * the error text, while a success reports the age passed in.
     */
    QUICKEntry.QueryRealAuthCb mQueryRealAuthCb = new QUICKEntry.QueryRealAuthCb() {
        @Override
        public void onFail(String errMsg) {
            Logger.logMessage(TAG, "[QueryRealAuthCb]", AppConfig.callerName(), "errMsg="+errMsg);
            try {
                JSONObject msg = new JSONObject();
                msg.put("cmd", "onRealAuth");
                msg.put("age", QUICKEntry.mAge);
                msg.put("msg", errMsg);

                platCallNative(msg.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess(int age) {
            Logger.logMessage(TAG, "[QueryRealAuthCb]", AppConfig.callerName(), "age="+age);
            try {
                JSONObject msg = new JSONObject();
                msg.put("cmd", "onRealAuth");
                msg.put("age", age);

                platCallNative(msg.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Routes SDK login results to Lua. Failures reach Lua only while mLastLoginType is "auto".
     * That value is set by login() and cleared by enterHall, so failures from other login types,
     * or after the hall is reached, are only logged.
     */
    LoginCallback mLoginCallback = new LoginCallback() {
        @Override
        public void onFail(String method, String type, String reason) {
            Logger.logMessage(TAG, AppConfig.callerName(), method, type, reason);
            if ("auto".equals(mLastLoginType)) {
                onLoginFail(type);
            }
        }
        // The JSON payload arrives in the type argument, not in extra. Routing works like this:
        // GAME and PAY types stop without a callback; BND becomes bind, or binderr when gec is
        // non-empty; any other type with a gec becomes binderr; method quickreg becomes reg; FOCUS
        // becomes focus; everything else becomes cus. For example, BND with an empty gec calls
        // onLoginCallback("bind", cpid, cpuid, "", "0", ""), which Lua receives as onBind.
        // Malformed JSON is dropped with no callback.
        @Override
        public void onSuccess(String method, String type, String extra) {
            Logger.logMessage(TAG, AppConfig.callerName(), method, type, extra);
            try {
                JSONObject json = new JSONObject(type);
                String logintype = json.optString("logintype");
                String nickname = json.optString("nickname");
                String userid = json.optString("userid");
                String token = json.optString("token");
                String cpid = json.optString("cpid");
                String cpuid = json.optString("cpuid");
                String gec = json.optString("gec");

                int loginType = AppUtil.parseInt(logintype);
                //不持久化gameLoginToken
                if ((QUICKEntry.LOGIN_TYPE_GAME == loginType)||
                        (QUICKEntry.LOGIN_TYPE_PAY == loginType)) {
                    return;
                }

                if (QUICKEntry.LOGIN_TYPE_BND == loginType) {
                    if (AppUtil.isEmpty(gec)) {
                        onLoginCallback("bind", cpid, cpuid, "", "0", "");
                    }
                    else {
                        onLoginCallback("binderr", cpid, cpuid, gec, "0", "");
                    }
                }
                else {
                    if (!AppUtil.isEmpty(gec)) {
                        onLoginCallback("binderr", cpid, cpuid, gec, "0", "");
                    }
                    else {
                        if ("quickreg".equals(method)) {
                            onLoginCallback("reg", cpid, cpuid, nickname, userid, token);
                        }
                        else {
                            if (loginType == QUICKEntry.LOGIN_TYPE_FOCUS) {
                                onLoginCallback("focus", cpid, cpuid, nickname, userid, token);
                            }
                            else {
                                onLoginCallback("cus", cpid, cpuid, nickname, userid, token);
                            }
                        }
                    }
                }


            }
            catch (Exception ex) {
            }
        }

        @Override
        public void onSuccessNoAccout() {
            Logger.logCaller();
        }

        @Override
        public void onClose() {
            Logger.logCaller();
        }
    };

    /**
     * SDK-side logouts reach Lua as {"cmd":"onLogout"}, the same message onSwitchToLogin sends.
     */
    QUICKEntry.LogoutCallback mQuickLogoutCallback = new QUICKEntry.LogoutCallback() {
        @Override
        public void onLogout() {
            Logger.logCaller();
            platCallNative("onLogout", "{}");
        }
    };

    /**
     * exit() means the SDK's own exit dialog was confirmed, so the app quits at once. exitByGame
     * instead posts message 20011 so the Lua side shows its own confirmation.
     */
    QUICKEntry.ExitCallback mExitCallback = new QUICKEntry.ExitCallback() {
        @Override
        public void exit() {
            Logger.logMessage(TAG, "QUICKEntry.ExitCallback sdk confirm");
            quit();
        }

        @Override
        public void exitByGame() {
            Logger.logMessage(TAG, "QUICKEntry.ExitCallback exit by game");
            mHandler.sendEmptyMessage(20011);
        }
    };

    /**
     * Decides whether downloaded hot-update files can stay, by comparing the bin_ver stored in the
     * update directory with res/bin_ver bundled in the assets. If the stored file is missing, the
     * whole update directory is wiped. Any exception is only printed and leaves the files in
     * place. This includes a missing asset, or contents that Long.parseLong rejects, such as a
     * trailing newline.
     */
    public void clearOldHotup(Context act) {
        String method = AppConfig.callerName();
        Logger.logMessage(TAG, method);
        try {
            String hotupdir = FuncFromNative.getHotupDir();
            String dir = hotupdir + "update";
            // Both update and down are created before any check, so down exists afterwards even
            // when update is then deleted.
            FileUtils.makeDirs(dir);
            //确保down有效
            FileUtils.makeDirs(hotupdir + "down");

            dir = dir+"/";

            String statfile = (dir + "bin_ver").replace("/",File.separator);
            File bv = new File(statfile);
            if (!bv.exists()) {
                Logger.logMessage(TAG, method, "no binv. remove all hots");
                AppConfig.deleteRecursive(new File(dir));
                return;
            }

            byte[] bts = FileUtils.readFileBytes(statfile);

            // Stored "12" against bundled "13" deletes the update files. Equal or newer stored
            // values keep them.
            long storedBinv = Long.parseLong(new String(bts,"utf-8"));
            long bundledBinv = Long.parseLong(new String(FileUtils.readAsset(act, "res/bin_ver"), "utf-8"));

            if (storedBinv < bundledBinv) {
                AppConfig.deleteRecursive(new File(dir));
            }
            else {
                Logger.logMessage(TAG, method, "update files valid. hotup/apk", storedBinv+"", bundledBinv+"");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when Lua reports that the player has reached the hall. In order, it: stores the game
     * user id; reports the push token at most once per day or per token change; logs a login
     * event; saves the cpid; resets the auto-login error count; and sends the first-entry and
     * next-day retention uploads. Each step has its own try block, so a failure in one does not
     * stop the later ones. It always returns "".
     */
    public String enterHall(String cmd, String intext) {
        String method = AppConfig.callerName();
        Logger.logMessage(TAG, method, cmd, intext);
        // Clearing the login type here means an SDK login failure that arrives after the hall is
        // reached is no longer forwarded to Lua.
        mLastLoginType = "";

        try {
            String guserid = new JSONObject(intext).optString("userid");
            ReportParams.putParam(mAct, "guserid", guserid);
            // The same user id goes to the report parameters and to the pr3 preference.
            AppUtil.setPref(mAct, "pr3", guserid);

            String fcmToken = AppUtil.getPref(mAct, "fcmtok", "");
            String fcmTokenMd5 = AppUtil.md5(fcmToken);
            String upMd5 = AppUtil.getPref(mAct, "fcmtok_up_md5", "");
            String upDate = AppUtil.getPref(mAct, "fcmtok_up_dt", "");
            String today = AppUtil.getDateString();
            try {
                String uploaded = AppUtil.getPref(mAct, "wcmd107", "");
                // The token is logged only as "***" or an empty string, never in clear text.
                Logger.logMessage("enterHall fcmtok", AppUtil.isEmpty(fcmToken) ? "" : "***", upDate, today, fcmTokenMd5, upMd5, uploaded);
                // The report is redone whenever the stored day differs from today or the stored
                // MD5 differs from the current token's MD5. In that case the wcmd107 flag is reset
                // and both markers are rewritten. When both markers match, only a stored "1" in
                // wcmd107 suppresses the report.
                if (!AppUtil.isEmpty(fcmToken)) {
                    // token或日期变化后需要重新上报
                    if (!today.equals(upDate) || !upMd5.equals(fcmTokenMd5)) {
                        Logger.logMessage("enterHall fcmtok need update");
                        AppUtil.setPref(mAct, "wcmd107", "");
                        AppUtil.setPref(mAct, "fcmtok_up_md5", fcmTokenMd5);
                        AppUtil.setPref(mAct, "fcmtok_up_dt", today);
                        uploaded = "";
                    }

                    if (!"1".equals(uploaded)) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("exdata", intext);
                        new ReportManager(mAct).submit(107, map);
                    }
                }
            }
            catch (Exception ex) {
            }
        }
        catch (Exception ex) {
        }

        try {
            AppUtil.normalize(new JSONObject(intext).optString("admobId"));
        }
        catch (Exception ex) {
        }

        try {
            // Every hall entry produces a login event stamped with the current time string.
            submitEvent(new JSONObject()
                    .put("evname", "login")
                    .put("dt", AppUtil.getTimeString())
                    .toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The cpid is normalized before saving. setLastLoginType ignores null and unchanged
            // values, so repeated hall entries do not rewrite the preference.
            setLastLoginType(AppUtil.normalize(new JSONObject(intext).optString("cpid")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Reaching the hall counts as a successful session, so the auto-login failure counter
            // resets. If the incoming cpid differs from the one in the saved session record, that
            // record is dropped so another account's session is not kept.
            clearLastSessionErrCnt();
            if (!AppUtil.normalize(new JSONObject(intext).optString("cpid")).equals(new JSONObject(mLastSessionRecord).optString("cpid"))) {
                Logger.logMessage(TAG, method, "cpid changed,clear session record");
                clearLastSessionRecord();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // FIRST_ENTER_HALL_FLAG is written once, with the date of the first hall entry. Every
            // later T0_ENTER_HALL upload carries that original date rather than today's.
            String firstFlag = AppUtil.getPref(this, "FIRST_ENTER_HALL_FLAG");
            if (AppUtil.isEmpty(firstFlag)) {
                firstFlag = AppUtil.getDateString();
                AppUtil.setPref(this, "FIRST_ENTER_HALL_FLAG", firstFlag);
            }
            upload("upload", new JSONObject()
                    .put("tag", "T0_ENTER_HALL")
                    .put("dt", firstFlag)
                    .toString());

            // 首次进入大厅超过一天后上报一次次日留存
            if (AppUtil.isEmpty(AppUtil.getPref(this, "d2retain_dt"))) {
                // The flag is parsed as yyyyMMdd, which gives local midnight of the first day.
                // More than a day (24 h) after that means from the next calendar day onward.
                // If parsing fails, only this retention step is skipped; the T0_ENTER_HALL upload
                // has already been sent.
                long firstTime = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(firstFlag).getTime();
                // Example: if the first flag parses to midnight of day one, a call at 10:00 on day
                // two gives elapsed of about 34 hours. That exceeds DAY_IN_MILLIS, so the
                // retention event fires; a call at 23:00 on day one (23 hours) does not. The event
                // carries elapsed milliseconds as dt. Once d2retain_dt is set, the outer check
                // fails, so the event is sent at most once per install.
                long elapsed = System.currentTimeMillis() - firstTime;
                Logger.logMessage("enterHall d2retain_dt " + elapsed, firstFlag);
                if (elapsed > DateUtils.DAY_IN_MILLIS) {
                    String d2dt = AppUtil.getDateString();
                    AppUtil.setPref(this, "d2retain_dt", d2dt);
                    String event = new JSONObject()
                            .put("evname", "game_d2retain")
                            .put("tag", "game_d2retain")
                            .put("dt", elapsed)
                            .put("d2dt", d2dt)
                            .toString();
                    submitEvent(event);
                    upload("upload", event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The permission call passes false, so it only checks permissions and sets mIsStorageReadable
     * without showing a dialog. clearOldHotup runs before super.onCreate, so stale update files
     * are gone before the superclass setup runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String method = AppConfig.callerName();
        Logger.logMessage(TAG, method);

        {
            Logger.logMessage(TAG, method, "=================start to requestPermission");
            requestPermission(SDK_PERMISSION_REQUEST_CODE, false);
            Logger.logMessage(TAG, method, "=================end requestPermission");
        }

        clearOldHotup(this);
        super.onCreate(savedInstanceState);
        // On a failed engine start, everything below is skipped, including mAct, the SDK callbacks
        // and the restored login state.
        if (!mCocosActivityInitOk)
            return;

        mAct = this;

        try {
            // Restores the upload counter so idx values continue from the last launch instead of
            // restarting at 1.
            m_upload_idx = AppUtil.parseInt(AppUtil.getPref(mAct, m_upload_idx_key, "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        FuncFromNative.init(AppActivity.this, mHandler);

        Logger.logValue(FuncFromNative.getObbFile());

        renObbFile();

        PayInf.init(this);
        // All three QUICKEntry callbacks are registered here. SDK login, exit or real-name results
        // that arrive before this point have no listener in this class.
        QUICKEntry.sdkInit(this, mLoginCallback, mQuickLogoutCallback);
        QUICKEntry.setExitCallback(mExitCallback);
        QUICKEntry.setRealAuthCallback(mQueryRealAuthCb);

        // These loaders read preferences through mAct, so they must stay after the assignment
        // above.
        getLastLoginType();
        getLastSessionRecord();
        getLastSessionErrCnt();

        getFCMToken();
        getOAID();

        //屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void getInstallReferrer() {
        Logger.logCaller();
    }

    public void getFCMToken() {
        Logger.logCaller();
    }

    /**
     * Runs only on Android Q and later; older devices return at once. The SDK delivers the id
     * asynchronously. An empty id or one equal to the stored oaid is ignored. A new id is saved,
     * added to the report parameters and uploaded as change_oaid. On the first run, old is "".
     */
    public void getOAID() {
        String method = AppConfig.callerName();
        Logger.logMessage(TAG, method);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return;
            }
            MdidSdkHelper.InitSdk(mAct, true, (boolean b, IdSupplier idSupplier) -> {
                try {
                    Logger.logMessage(TAG, method, "b="+b);
                    if (b && (idSupplier != null)) {
                        //获取OAID
                        String OAID = idSupplier.getOAID();
                        Logger.logMessage(TAG, method, OAID);
                        if (AppUtil.isEmpty(OAID)) return;
                        String oaid0 = AppUtil.getPref(mAct, "oaid", "");
                        if (oaid0.equals(OAID)) return;

                        AppUtil.setPref(mAct, "oaid", OAID);
                        ReportParams.putParam(mAct, "oaid", idSupplier.getOAID());
                        upload("upload", new JSONObject()
                                .put("tag", "change_oaid")
                                .put("old", oaid0)
                                .put("new", OAID)
                                .toString());
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addAnalyticsEvent() {
        Logger.logCaller();
    }

    protected void splashFinished() {
        Logger.logCaller();
    }

    /**
     * Checks the default permission list (WRITE_EXTERNAL_STORAGE only) and returns the same codes
     * as requestPermissionEx.
     */
    public int requestPermission(int pr_request_code, boolean enable_request) {
        Logger.logMessage(TAG, AppConfig.callerName(),pr_request_code+"",enable_request+"");
        return requestPermissionEx(pr_request_code, mPermissions, enable_request);
    }

    /**
     * Returns 2 when nothing is missing or the device is below Android M. It returns 1 when
     * permissions are missing but enable_request is false, and 0 when the system dialog was
     * launched or an exception occurred. Example: the onCreate call with false and storage not
     * granted returns 1, shows no dialog and leaves mIsStorageReadable at 0. If the permissions
     * passed in omit WRITE_EXTERNAL_STORAGE, mIsStorageReadable becomes 1.
     */
    public int requestPermissionEx(int pr_request_code, String[] permissions, boolean enable_request) {
        String method = AppConfig.callerName();
        Logger.logMessage(TAG, method,pr_request_code+"",enable_request+"");
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.logMessage(TAG, method, "Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
                mIsStorageReadable = 1;
                return 2;
            }

            // 版本判断 判断是否动态申请
            {

                // The list is shared across calls, so it must be emptied first. Otherwise stale
                // entries from an earlier check would be requested again.
                mPermissionList.clear();//清空没有通过的权限，必须每次申请权限都刷新
                for (int i = 0; i < permissions.length; i++) {

                    if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(permissions[i]);//添加权限
                    }
                }

                if (mPermissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mIsStorageReadable = 0;
                } else {
                    mIsStorageReadable = 1;
                }

                if(mPermissionList.size()==0) {
                    Logger.logMessage(TAG, method, "all permission ok");
                    return 2;
                }

                if (!enable_request)
                    return 1;

                //需要申请的权限
                Logger.logMessage(TAG, mPermissionList.toString());

                if (!mPermissionList.isEmpty()) {//申请的集合不为空时，表示有需要申请的权限
                    Logger.logMessage(TAG, method, "start");
                    // The answer arrives later in onRequestPermissionsResult under the same
                    // request code.
                    ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), pr_request_code);
                    return 0;
                }
                Logger.logMessage(TAG, method, "OK");
                return 2;
            }
        }
        catch(Exception ex) {

        }
        return 0;

    }

    /**
     * Loads the encoded session record from preferences and decodes it. An empty result becomes
     * "{}", so later JSONObject parsing of mLastSessionRecord does not fail on a blank string.
     */
    public void getLastSessionRecord() {
        Logger.logCaller();
        String lastStr = AppUtil.getPref(mAct, mLastSessionRecordKey,"");
        String dec = AppUtil.decode(lastStr);
        mLastSessionRecord = AppUtil.isEmpty(dec)?"{}":dec;

        Logger.logValue(mLastSessionRecord);
    }

    /**
     * A missing preference defaults to "0", so a fresh install starts with no recorded auto-login
     * failures.
     */
    public void getLastSessionErrCnt() {
        Logger.logCaller();
        String cntStr = AppUtil.getPref(mAct, mLastSessionErrCntKey,"0");
        mLastSessionErrCnt = AppUtil.parseInt(cntStr);

        Logger.logValue(mLastSessionErrCnt);
    }



    /**
     * Loads the cpid saved by setLastLoginType into mLastLoginCpid. loginAuto branches on that
     * value.
     */
    public void getLastLoginType() {
        mLastLoginCpid = AppUtil.getPref(mAct, mLastLoginTypeKey,"");
    }

    /**
     * The session record is a JSON text with cpid, userid and token. It is stored through
     * AppUtil.encode and read back through AppUtil.decode.
     */
    final String mLastSessionRecordKey = "LastSessionRecord";
    String mLastSessionRecord = "";

    final String mLastSessionErrCntKey = "LastSessionErrCnt";
    /**
     * Counts auto-login attempts since the last hall entry. It is persisted under
     * mLastSessionErrCntKey.
     */
    int mLastSessionErrCnt = 0;

    String mLastLoginCpid = "";
    final String mLastLoginTypeKey = "LastLoginType";

    public void clearLastSessionErrCnt () {
        Logger.logCaller();
        mLastSessionErrCnt  = 0;
        AppUtil.setPref(mAct, mLastSessionErrCntKey, "0");
    }

    /**
     * Called at the start of every auto-login. Example: the first attempt raises the count to 1
     * and saves "1". A second attempt without an intervening enterHall raises it to 2, which
     * resets it to 0 and clears the saved session. So two auto-logins in a row that never reach
     * the hall discard the stored session.
     */
    public void setLastSessionErrCnt() {
        Logger.logCaller();
        mLastSessionErrCnt += 1;
        if (mLastSessionErrCnt >= 2) {
            mLastSessionErrCnt = 0;
            clearLastSessionRecord();
        }

        AppUtil.setPref(mAct, mLastSessionErrCntKey, String.valueOf(mLastSessionErrCnt));
    }

    /**
     * Stores the encoded "{}", so the next getLastSessionRecord sees an empty object rather than a
     * blank value.
     */
    public void clearLastSessionRecord () {
        Logger.logCaller();
        mLastSessionRecord = "{}";
        AppUtil.setPref(mAct, mLastSessionRecordKey, AppUtil.encode(mLastSessionRecord));
    }

    /**
     * Reads cpid, userid and token from both the current record and the new data. Unparsable JSON
     * on either side leaves that side's values as "".
     */
    public void setLastSessionRecord(String data) {
        Logger.logMessage(TAG, AppConfig.callerName(), data);
        String oldCpid = "";
        String oldGid = "";
        String oldToken = "";
        try {
            JSONObject oldJson = new JSONObject(mLastSessionRecord);
            oldCpid = oldJson.optString("cpid");
            oldGid = oldJson.optString("userid");
            oldToken = oldJson.optString("token");
        }
        catch (Exception ex) {

        }

        String newCpid = "";
        String newGid = "";
        String newToken = "";
        try {
            JSONObject newJson = new JSONObject(data);
            newCpid = newJson.optString("cpid");
            newGid = newJson.optString("userid");
            newToken = newJson.optString("token");
        }
        catch (Exception ex) {

        }

        if ((oldCpid == newCpid)&&(oldGid == newGid)&&(oldToken == newToken))
            return;

        // The caller's full JSON text is stored, not only the three fields read above. The
        // persisted copy is encoded the same way getLastSessionRecord decodes it.
        mLastSessionRecord = data;
        AppUtil.setPref(mAct, mLastSessionRecordKey, AppUtil.encode(mLastSessionRecord));
    }

    /**
     * A null or unchanged cpid causes no preference write.
     */
    public void setLastLoginType (String cpid) {
        if ((cpid == null)||(cpid.equals(mLastLoginCpid)))
            return;

        mLastLoginCpid = cpid;
        AppUtil.setPref(mAct, mLastLoginTypeKey, cpid);
    }

    boolean m_bQueryGgpHis = false;

    /**
     * The attempt is counted before anything else, so even an auto-login that makes no SDK call
     * advances the failure counter. Of the saved cpids, only "quick" starts an SDK login here. Its
     * result returns through mLoginCallback.
     */
    void loginAuto() {
        Logger.logMessage(TAG, AppConfig.callerName(),mLastLoginCpid,mLastSessionRecord);

        //每自动登录一次过后，需累加
        //并清除
        setLastSessionErrCnt();

        String cpid = "";
        String gid = "";
        String token = "";
        try {
            JSONObject json = new JSONObject(mLastSessionRecord);
            cpid = json.optString("cpid");
            gid = json.optString("userid");
            token = json.optString("token");
        }
        catch (Exception e) {

        }

        if ("quick".equals(mLastLoginCpid)) {
            QUICKEntry.loginCus(mAct);
        }
        else if ("facebook".equals(mLastLoginCpid)) {
        }
    }

    void openOppoCenter() {
        Logger.logCaller();
    }

    public void renObbFile() {
    }

    /**
     * The SDK is notified only after the superclass has handled the event. The same order applies
     * in onPause, onResume, onStart, onStop, onRestart, onActivityResult and onNewIntent.
     */
    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, AppConfig.callerName(),""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;
        super.onDestroy();
        QUICKEntry.onDestroy(this);
    }

    @Override
    public void onPause() {
        Logger.logMessage(TAG, AppConfig.callerName(),""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;
        super.onPause();

        QUICKEntry.onPause(this);
    }

    @Override // Activity本身的生命周期
    public void onResume() {
        Logger.logMessage(TAG, AppConfig.callerName(),""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;
        super.onResume();
        QUICKEntry.onResume(this);
    }

    /**
     * Makes the APK readable by the system installer and hands it over, then ends the process.
     * Example: with dataDir "/d/pkg" and apkfile "/d/pkg/files/a.apk", the segments are files and
     * a.apk. "/d/pkg/files" and then "/d/pkg/files/a.apk" are made world-readable and executable,
     * while dataDir itself is left unchanged. Backslashes are converted to "/" before splitting.
     */
    public void install(String apkfile) {
        String method = AppConfig.callerName();
        Logger.logMessage(TAG, method, apkfile);
        try {
            String pkg = AppActivity.mAct.getApplicationInfo().dataDir;
            if (apkfile.startsWith(pkg)) {
                String[] segments = apkfile.substring(pkg.length() + 1).replace("\\", "/").split("/");
                for (int i = 0; i < segments.length; i++) {
                    pkg += "/" + segments[i];
                    Logger.logMessage(TAG, pkg);
                    File entry = new File(pkg);
                    entry.setReadable(true, false);
                    entry.setExecutable(true, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File file = new File(apkfile);
            // Only a missing file returns early. In every other case, including a failed
            // startActivity, execution reaches the process exit at the end.
            if (!file.exists()) {
                Logger.logMessage(TAG, "installApk fail, path not found", apkfile);
                return;
            }

            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(mAct, mAct.getPackageName() + ".gmosdk.fileprovider", file);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mAct.startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("file://" + apkfile), "application/vnd.android.package-archive");
                mAct.startActivity(intent);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // The process ends right after the installer is launched, so the game does not keep
            // running from the old APK.
            PayInf.exit();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Type "0" opens the URL in an in-app WebViewDialog whose callbacks only log. Any other value,
     * including an empty one, opens it externally through AppUtil.openUrl.
     */
    public void openBrowser(String url, String type) {
        Logger.logMessage(TAG, AppConfig.callerName(),url,type);
        if("0".equals(type)) {
            WebViewDialog wvd = new WebViewDialog(mAct);
            wvd.setUrl(url);
            wvd.setPopupCallback(new WebViewDialog.WebViewCallback() {
                @Override
                public void onCancel() {
                    Logger.logCaller();
                }

                @Override
                public void onConfirm() {
                    Logger.logCaller();
                }
            });
            wvd.show();
        }
        else {
            AppUtil.openUrl(mAct, url);
        }

    }

    /**
     * Dispatches one Lua command on the handler's thread. intext is parsed once for the branches
     * that read fields. Unparsable input becomes an empty object, so optString yields "". Branches
     * are tested in order and the first match wins. A command with no matching branch is silently
     * ignored.
     */
    public void nativeCallAsync(String cmd, String intext) {
        Logger.logMessage(TAG, "[nativeCallAsync]", cmd, intext);
        JSONObject data = null;
        try {
            data = new JSONObject(intext);
        } catch (Exception e) {
            data = new JSONObject();
        }

        if ("enterHall".equals(cmd)) {
            enterHall(cmd, intext);
        }
        else if("sdkRealAuth".equals(cmd)) {
            realAuth(cmd, intext);
        }
        else if ("pay".equals(cmd)) {
            pay(cmd, intext);
        }
        else if ("uploadUserInfoByApp".equals(cmd)) {
            uploadUserInfoByApp(cmd, intext);
        }
        else if ("login".equals(cmd)) {
            login(cmd, intext);
        }
        else if ("bind".equals(cmd)) {
            bind(cmd, intext);
        }
        else if ("openBrowser".equals(cmd)) {
            openBrowser(data.optString("url"), data.optString("type"));
        }
        else if ("install".equals(cmd)) {
            String path = data.optString("path");
            install(path);

        }
        else if ("quitGame".equals(cmd)) {
            quit();
        }
        else if ("quitGame3rd".equals(cmd)) {
            quitBySdk();
        }
        else if ("updateFinished".equals(cmd)) {
            updateFinished(cmd, intext);
        }
        else if ("userAgree".equals(cmd)) {
            userAgree(cmd, intext);
        }
        else if ("upload".equals(cmd)) {
            upload(cmd, intext);
        }
        else if ("phoneVibration".equals(cmd)) {
            phoneVibration();
        }
        else if ("restartPkg".equals(cmd)) {
            restartPkg();
        }
        else if ("openOppoCenter".equals(cmd)) {
            openOppoCenter();
        }
        else if ("enterHall".equals(cmd)) {
            enterHall(cmd, intext);
        }
        else if ("startAdmob".equals(cmd)) {
            startAdmob(cmd, intext);
        }
        else if ("setSdkEnv".equals(cmd)) {
            setSdkEnv(cmd, intext);
        }
        else if ("submitEvent".equals(cmd)) {
            submitEvent(intext);
        }
        else if ("transMsg".equals(cmd)) {
            transMsg(intext);
        }
        else if ("selImage".equals(cmd)) {
        }
        else if ("openSettings".equals(cmd)) {
            openSettings();
        }
        else if ("kickOff".equals(cmd)) {
            // kickOff wipes the saved session and the failure counter before resetting the login
            // UI, so the next auto-login has no stored session to use.
            clearLastSessionRecord();
            clearLastSessionErrCnt();

            LoginUi.getInstance(AppActivity.mAct).scheduleReset();
        }
    }

    /**
     * Posts the payload to the GL thread, where Lua bridge calls run, and the caller returns at
     * once. FuncFromNative.mCallbackId is read when the runnable runs. The replace undoes the "\/"
     * escaping that org.json applies, so "a\/b" reaches Lua as "a/b".
     */
    public void platCallNative(String data) {
        Logger.logMessage(TAG,"platCallNative", "data="+data);

            this.runOnGLThread(new Runnable() {
                @Override
                public void run() {

                    Logger.logMessage(TAG,"[runOnGLThread run]", data);
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(FuncFromNative.mCallbackId, data.replace("\\/","/"));
                }
            });

    }

    /**
     * data must be a JSON object text. Anything else, including null, becomes {}, and cmd is then
     * set to method, replacing any existing cmd. Example: platCallNative("onLoginFail", "x") sends
     * {"cmd":"onLoginFail"}.
     */
    public void platCallNative(String method, String data) {
        Logger.logMessage(TAG,AppConfig.callerName(), method, data);
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        }
        catch (Exception e) {
            json = new JSONObject();
        }

        try {
            json.put("cmd", method);

            platCallNative(json.toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The activity is finished before relaunching. If getLaunchIntentForPackage returns null, the
     * exception is swallowed and nothing is restarted.
     */
    void restartPkg() {
        Logger.logCaller();
        try {
            mAct.finish();
            Intent intent = mAct.getPackageManager().getLaunchIntentForPackage(mAct.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mAct.startActivity(intent);
        }
        catch (Exception ex) {

        }
    }

    void uploadUserInfoByApp(String cmd, String intext) {
        Logger.logMessage(TAG,AppConfig.callerName(), cmd, intext);
        try {
            QUICKEntry.uploadUserInfoByApp(mAct, intext);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the order fields from intext and starts a PayManager purchase. The result comes back
     * asynchronously through the callback and goes to Lua under the same cmd as the request.
     * exdata from the request is captured and echoed unchanged. Invalid JSON only prints a stack
     * trace and sends nothing to Lua.
     */
    public void pay(final String method, String intext) {
        Logger.logMessage(TAG, AppConfig.callerName(), method, intext);
        try {
            JSONObject json = new JSONObject(intext);
            String guserid = json.optString("userid");
            String price = json.optString("price");
            String chargeid = json.optString("chargeid");
            String chargetype = json.optString("chargetype");
            String from = json.optString("from");
            String servid = json.optString("servid");
            String exdata = json.optString("exdata");

            //订单管理器

            String cacheUpOrderJson = "";
            try {
                PayManager om = new PayManager(mAct, cacheUpOrderJson, guserid, chargeid, chargetype, from, servid, price);
                om.pay(new PayManager.PayCallback() {
                    @Override
                    public void pay(String payMethod, String userid, String type, String price, Map<String, String> data) {
                        try {
                            // type is expected as "chargeid;chargetype;from;servid", empty fields
                            // kept. With fewer than four fields, all four are sent back empty.
                            String[] args = type.split(";", -1);
                            String chargeid = "";
                            String chargetype = "";
                            String chargefrom = "";
                            String chargeservid = "";
                            if (args.length >= 4) {
                                chargeid = args[0];
                                chargetype = args[1];
                                chargefrom = args[2];
                                chargeservid = args[3];
                            }
                            String result = data.get("result");
                            int fee_value = AppUtil.parseInt(data.get("real_fee_value"));

                            JSONObject payResult = new JSONObject();
                            payResult.put("userid", userid);
                            payResult.put("price", price);
                            payResult.put("chargeid", chargeid);
                            payResult.put("chargetype", chargetype);
                            payResult.put("from", chargefrom);
                            payResult.put("servid", chargeservid);
                            payResult.put("exdata", exdata);
                            // success sends the real fee as a string, cancel sends "0" and any
                            // other result sends "-1". Example: result "success" with
                            // real_fee_value "600" gives "600".
                            payResult.put("result", "success".equals(result) ? String.valueOf(fee_value) : ("cancel".equals(result) ? "0" : "-1"));
                            payResult.put("cmd", method);

                            platCallNative(method, payResult.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no logged-in SDK user, Lua is told to log out and a login is started, and no age check
     * happens. Otherwise an age check is requested only while QUICKEntry.mAge is negative. Its
     * answer arrives through mQueryRealAuthCb. When an age is already known, nothing is sent back
     * from here.
     */
    String realAuth(String method, String data) {
        Logger.logMessage(TAG, AppConfig.callerName(),method, data);
        try {
            if (AppUtil.isEmpty(QUICKEntry.mUserid)) {
                onSwitchToLogin();
                QUICKEntry.loginCus(this);
                return "";
            }

            if (QUICKEntry.mAge < 0) {
                QUICKEntry.realAuth(this);
            }
        }
        catch (Exception ex) {

        }


        return "";
    }


    String startAdmob(String method, String intext) {
        Logger.logMessage(TAG,AppConfig.callerName(), method, intext);

        return "";
    }

    /**
     * Copies every key except cmd into the report parameters, converting values with
     * String.valueOf. Example: {"cmd":"setSdkEnv","ch":5} stores ch as "5", and a nested object is
     * stored as its JSON text. Invalid JSON stores nothing.
     */
    String setSdkEnv(String method, String intext) {
        Logger.logMessage(TAG,AppConfig.callerName(), method, intext);
        try {
            JSONObject json = new JSONObject(intext);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                String valstr = String.valueOf(json.opt(key));

                if ("cmd".equals(key)) continue;

                ReportParams.putParam(mAct, key, valstr);
            }
        }
        catch (Exception ex) {

        }

        return "";
    }


    /**
     * Turns every key except cmd and evname into a string entry of a Bundle, converting values
     * with String.valueOf. Invalid JSON is silently ignored. It always returns "".
     */
    String submitEvent(String data) {
        Logger.logMessage(TAG,AppConfig.callerName(),data);
        try {
            JSONObject json = new JSONObject(data);

            String evname = json.optString("evname");

            Bundle bnd = new Bundle();

            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                String valstr = String.valueOf(json.opt(key));

                if ("cmd".equals(key)) continue;
                if ("evname".equals(key)) continue;

                bnd.putString(key, valstr);
            }
        }
        catch (Exception ex) {

        }


        return "";
    }


    /**
     * Copies every key, including cmd, into a string map. Malformed JSON only prints a stack
     * trace.
     */
    public void transMsg(String data) {
        Logger.logMessage(TAG, AppConfig.callerName(),data);
        try {
            JSONObject json = new JSONObject(data);
            HashMap<String, String> map = new HashMap<>();

            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                String valstr = String.valueOf(json.opt(key));
                map.put(key, valstr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Hands the exit decision to the SDK. Its answer comes back through mExitCallback: quit at
     * once, or ask the game with message 20011.
     */
    public void quitBySdk() {
        Logger.logCaller();
        QUICKEntry.quitBySdk(this, mExitCallback);
    }

    /**
     * The SDK sees every result first, whatever the request code. For this class's two codes, a
     * granted WRITE_EXTERNAL_STORAGE tells Lua to reload its account list. A T0_STORAGE_RSP upload
     * then records whether storage was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        String method = AppConfig.callerName();
        Logger.logMessage(TAG, method,"requestCode="+requestCode, ""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;
        QUICKEntry.onRequestPermissionResult(this, requestCode, permissions, grantResults);

        Logger.logMessage(TAG,"requestCode=" + requestCode);
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                Logger.logMessage("permissions[" + i + "]=" + permissions[i]);
            }
        }
        if (grantResults != null) {
            for (int i = 0; i < grantResults.length; i++) {
                Logger.logMessage("grantResults[" + i + "]=" + grantResults[i]);
            }
        }

        //根据requestCode来判断
        if(requestCode == SDK_PERMISSION_REQUEST_CODE || requestCode == SDK_PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            //遍历GrantResults数据，0代表申请成功，-1代表申请失败
            boolean storageGranted = false;
            for (int k = 0; permissions != null && k < permissions.length; k++) {
                Logger.logMessage(TAG,"permissions[" + k + "]=" + permissions[k]);

                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[k])) {
                    // grantResults can be shorter than permissions, for example empty when the
                    // request was interrupted, so the index is checked before reading it.
                    if ((grantResults != null)&&(grantResults.length > k)) {
                        if (PackageManager.PERMISSION_GRANTED == grantResults[k]) {
                            storageGranted = true;
                            platCallNative("needReloadAccountList", "{}");
                            break;
                        }
                    }
                }
            }

            String firstFlag = null;
            try {
                firstFlag = AppUtil.getPref(this, "FIRST_STORAGE_PERMISSION_FLAG");
                boolean upNow = true;
                // The first response ever stores today's date and always uploads. Later responses
                // upload with that first date unless RegStatus reports "1". Example: a second
                // prompt after registration status is "1" sends nothing.
                if (AppUtil.isEmpty(firstFlag)) {
                    firstFlag = AppUtil.getDateString();
                    AppUtil.setPref(this, "FIRST_STORAGE_PERMISSION_FLAG", firstFlag);
                }
                else if ("1".equals(RegStatus.getInstance(this).getStatus())) {
                    upNow = false;
                }

                if (upNow) {
                    upload("upload", (new JSONObject())
                            .put("tag", "T0_STORAGE_RSP")
                            .put("msg", (storageGranted ? 1 : 0) + "")
                            .put("dt", firstFlag)
                            .toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the requested type in mLastLoginType, which mLoginCallback.onFail checks. Both "auto"
     * and "normal" use the saved-session path. "cus" with isforce "1" signs out of the SDK before
     * starting the login. "focus" uses the focus login. Other types make no SDK call from here.
     */
    void login(final String method, String intext) {
        Logger.logMessage(TAG, AppConfig.callerName(), method, intext);
        try {
            JSONObject json = new JSONObject(intext);
            String logintype = json.optString("loginType");
            String isforce = json.optString("isforce");
            mLastLoginType = logintype;

            if ("auto".equals(logintype) || "normal".equals(logintype)) {
                loginAuto();
            }
            else if ("cus".equals(logintype)) {
                if ("1".equals(isforce)) {
                    QUICKEntry.signOut(mAct);
                }

                QUICKEntry.loginCus(mAct);
            }
            else if ("google".equals(logintype)) {
            }
            else if ("facebook".equals(logintype)) {
            }
            else if ("wx".equals(logintype)) {
            }
            else if ("qq".equals(logintype)) {
            }
            else if ("focus".equals(logintype)) {
                QUICKEntry.loginForFocus(mAct);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    //监控登录flag
    String mLastLoginType = "";

    void bind(final String method, String intext) {
        Logger.logMessage(TAG, AppConfig.callerName(), method, intext);
        try {
            JSONObject json = new JSONObject(intext);
            String logintype = json.optString("loginType");

            if ("cus".equals(logintype)) {
            }
            else if ("google".equals(logintype)) {
            }
            else if ("facebook".equals(logintype)) {
            }
            else if ("wx".equals(logintype)) {
            }
            else if ("qq".equals(logintype)) {
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    protected void quit() {
        Logger.logCaller();
        exitApp();
    }

    /**
     * Clears keep-screen-on, finishes the activity, exits payment, notifies Lua and then ends the
     * process. The catch covers Error as well as Exception, so System.exit is reached even if the
     * bridge call fails.
     */
    public void exitApp() {
        Logger.logCaller();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {finish();} catch (Exception e) {}
        PayInf.exit();

        try {
            platCallNative("exitGame", "{}");
        } catch (Exception | Error e) {}
        System.exit(0);
    }

    /**
     * Sends onLogout to Lua, then blocks the calling thread for 10 ms. An interrupt during the
     * sleep only prints a stack trace.
     */
    public void onSwitchToLogin() {
        Logger.logCaller();
        platCallNative("onLogout", "{}");

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unparsable isAgree counts as 0. Only 1 refreshes the report parameters, marks
     * userAgree and runs the deferred SDK init. The updateFinished upload is sent in every case
     * and carries the value as a string.
     */
    protected void updateFinished(String cmd, String intext) {
        Logger.logMessage(TAG, AppConfig.callerName(), cmd, intext);
        JSONObject json;
        try {
            json = new JSONObject(intext);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        int isAgree = json.optInt("isAgree");

        try {
            if (isAgree == 1) {
                ReportParams.refresh(mAct);
                ReportParams.putParam(mAct, "userAgree", "1");
                QUICKEntry.sdkInitEx(mAct);
            }

            upload("upload", new JSONObject()
                    .put("tag", "updateFinished")
                    .put("userAgree", String.valueOf(isAgree))
                    .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks consent unconditionally, refreshes the report parameters, uploads a userAgree tag and
     * runs the deferred SDK init. If any step throws, the steps after it are skipped.
     */
    protected void userAgree(String cmd, String intext) {
        Logger.logMessage(TAG, AppConfig.callerName(),cmd, intext);
        ReportParams.putParam(mAct, "userAgree", "1");
        try {
            ReportParams.refresh(mAct);

            upload("upload", new JSONObject()
                    .put("tag", "userAgree")
                    .toString());

            QUICKEntry.sdkInitEx(mAct);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The counter is raised and persisted before intext is parsed, so it advances even for invalid
     * input, which is then sent unchanged without idx. Example: with the counter at 41 and intext
     * {"tag":"x"}, the counter becomes 42 and {"tag":"x","idx":"42"} is reported. Escaped slashes
     * are restored before sending.
     */
    void upload(String cmd, String intext) {
        Logger.logMessage(TAG, AppConfig.callerName(),cmd, intext);

        try {
            m_upload_idx += 1;
            AppUtil.setPref(mAct, m_upload_idx_key, String.valueOf(m_upload_idx));

            JSONObject json = new JSONObject(intext);
            json.put("idx", String.valueOf(m_upload_idx));
            intext = json.toString();
            intext = intext.replace("\\/","/");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            ReportManager.getInstance(mAct).report(51, 1, "uploadsg", intext, AppUtil.getCommonParams());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void phoneVibration() {
        Logger.logCaller();
    }

    /**
     * From Gingerbread on, opens this app's details page in system settings. The older branch
     * targets the legacy settings class directly. Failures only print a stack trace.
     */
    void openSettings() {
        Logger.logMessage(TAG, AppConfig.callerName());
        try {
            Intent localIntent = new Intent();
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                localIntent.setData(Uri.fromParts("package", getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                localIntent.setAction(Intent.ACTION_VIEW);
                localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
            }
            startActivity(localIntent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logMessage(TAG, AppConfig.callerName(),"requestCode="+requestCode, "resultCode="+resultCode,""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;
        super.onActivityResult(requestCode, resultCode, data);
        QUICKEntry.onActivityResult(this, requestCode, resultCode, data);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logMessage(TAG, AppConfig.callerName(),""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;
        super.onNewIntent(intent);
        QUICKEntry.onNewIntent(this, intent);

    }

    @Override
    protected void onStart() {
        Logger.logMessage(TAG, AppConfig.callerName(),""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;
        super.onStart();
        QUICKEntry.onStart(this);
    }

    /**
     * After forwarding the stop, Lua receives onStop only while the inherited hasFocus field is
     * false.
     */
    @Override
    protected void onStop() {
        Logger.logMessage(TAG, AppConfig.callerName(),""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;

        super.onStop();
        QUICKEntry.onStop(this);

        if (!hasFocus) {
            try {
                platCallNative("onStop", "{}");
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    protected void onRestart() {
        Logger.logMessage(TAG, AppConfig.callerName(),""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;
        super.onRestart();
        QUICKEntry.onRestart(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.logMessage(TAG, AppConfig.callerName(),""+mCocosActivityInitOk);
        if (!mCocosActivityInitOk)
            return;
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Does nothing when no Lua callback id is registered, because platCallNative would have no
     * target. Every field is normalized first. bind and binderr become onBind and onBindFail and
     * leave the saved session unchanged. Every other type saves the session before cmd is added,
     * so the stored record has no cmd key. Lua then receives onLogout followed by onLoginCallback,
     * both posted to the GL thread in that order.
     */
    public void onLoginCallback(String loginType, String cpid, String cpuid, String nickname, String userid, String token) {
        String method = AppConfig.callerName();
        Logger.logMessage(TAG, method,loginType, cpid, cpuid, nickname, userid, token == null ? null : "***");
        if (0 == FuncFromNative.mCallbackId) {
            Logger.logMessage(TAG, method, "@error: onLoginCallback mCallbackId null");
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("loginType", loginType);
            json.put("cpid", AppUtil.normalize(cpid));
            json.put("cpuid", AppUtil.normalize(cpuid));
            json.put("nickName", AppUtil.normalize(nickname));
            json.put("userid", AppUtil.normalize(userid));
            json.put("token", AppUtil.normalize(token));

            if ("bind".equals(loginType)) {
                json.put("cmd", "onBind");
            }
            else if ("binderr".equals(loginType)) {
                json.put("cmd", "onBindFail");
            }
            else {
                setLastSessionRecord(json.toString());

                json.put("cmd", "onLoginCallback");
                onSwitchToLogin();
            }

            platCallNative(json.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loginType goes in as the data argument. Unless it is a JSON object text, Lua receives only
     * {"cmd":"onLoginFail"}.
     */
    public void onLoginFail(String loginType) {
        Logger.logMessage(TAG, AppConfig.callerName(),loginType);

        platCallNative("onLoginFail", loginType);
    }

}
