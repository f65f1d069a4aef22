/*
 * Drives a QuickSDK login from a full-screen dialog through to a result for the game's
 * LoginCallback, and reports game role data back to QuickSDK. showLoginDialog shows the dialog and
 * posts message 201. doLogin either finishes at once or starts the SDK login. The LoginNotifier
 * passes the SDK user to handleLoginInfo, and the server token check in checkToken answers through
 * tokenHandler. After the real-name step in checkRealAuth, requestUserInfo fetches the game
 * account, and uiHandler's -2 case delivers onSuccess and closes the dialog. Most steps are posted
 * as uiHandler messages so they run in queue order, and state is shared through the static
 * QUICKEntry fields. Failures go through notifyLoginFailed, which clears that state before calling
 * onFail.
 */
package com.brivador;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.inf.ref.quick.QUICKEntry;
import com.brivador.entry.ui.PopupDialog;
import com.brivador.inf.LoginCallback;
import com.quicksdk.BaseCallBack;
import com.quicksdk.Extend;
import com.quicksdk.QuickSDK;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructing an instance registers its three notifiers with QuickSDK. getInstance keeps the
 * first instance it builds.
 */
public class LoginUi {
    /**
     * Built by the first getInstance call; the activity passed to later calls is ignored.
     */
    private static LoginUi instance;
    public Activity activity;
    public AlertDialog loginDialog;
    public LoginCallback loginCallback;
    /**
     * userId and token hold the QuickSDK login values between handleLoginInfo and the token check;
     * they are copied into QUICKEntry only when the server answers with code "0".
     */
    public String userId;
    public String token;
    public String email;
    private Button closeButton;
    public long lastTime = 0L;
    /**
     * Screen size recorded by setupDialogLayout; the 10001 poll compares the current display
     * metrics against it to detect a resize.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Reset to "" and then refilled from the "id" field of each token check response;
     * requestUserInfo sends it as 3rd_id.
     */
    private String thirdId;

    /**
     * "{}" for ordinary logins; doLogin replaces it with QUICKEntry.mBindInfo for bind logins, and
     * only bind logins send it.
     */
    private String bindInfo;
    // maps game account / role ids to the QuickSDK user id they were created under
    private Map<String, String> userIdMap = new HashMap<>();
    /**
     * Set when the server answers usage "create". The next reportRoleInfo consumes it and maps
     * that role id to the current QuickSDK user. It is cleared when a response carries a u value.
     */
    private boolean pendingBind = false;
    /**
     * Starts at 1, is set by message 101 and is put back to 1 by resetLoginState;
     * setupDialogLayout only logs it.
     */
    private int loginUiState = 1;
    /**
     * Switching account first logs out at once (a queued logout would clear the new user's id and
     * token before the check), then starts the token check for the new user.
     */
    SwitchAccountNotifier switchAccountNotifier = new SwitchAccountNotifier() {
        public void onCancel() {
            Logger.logMessage("LoginUI", "SwitchAccountNotifier onCancel");
        }

        public void onFailed(String msg, String code) {
            Logger.logMessage("LoginUI", "SwitchAccountNotifier onFailed", msg, code);
        }

        public void onSuccess(UserInfo uinfo) {
            Logger.logMessage("LoginUI", "SwitchAccountNotifier onSuccess");
            LoginUi.this.handleLogout();
            LoginUi.this.handleLoginInfo(uinfo);
        }
    };
    /**
     * A successful SDK logout posts 10021, so handleLogout runs later from the handler queue; a
     * failed logout is only logged and the login state is kept.
     */
    LogoutNotifier logoutNotifier = new LogoutNotifier() {
        public void onFailed(String msg, String code) {
            Logger.logMessage("LoginUI", "LogoutNotifier onFailed", msg, code);
        }

        public void onSuccess() {
            Logger.logMessage("LoginUI", "LogoutNotifier onSuccess");
            LoginUi.this.scheduleLogout();
        }
    };
    /**
     * Failure and cancel take the same path: message 102, then notifyLoginFailed.
     */
    LoginNotifier loginNotifier = new LoginNotifier() {
        public void onSuccess(UserInfo uinfo) {
            Logger.logMessage("LoginUI", "LoginNotifier onSuccess");
            LoginUi.this.handleLoginInfo(uinfo);
        }

        public void onFailed(String msg, String code) {
            Logger.logMessage("LoginUI", "LoginNotifier onFailed", msg, code);
            LoginUi.this.scheduleLoginFailure();
        }

        public void onCancel() {
            Logger.logMessage("LoginUI", "LoginNotifier onCancel");
            LoginUi.this.scheduleLoginFailure();
        }
    };
    // receives the server response of the QuickSDK token check
    public Handler tokenHandler = new Handler() {
        // A what other than -2 gets a toast with the HTTP_VAL_ERR suffix, skips the parsing and
        // reaches the notifyLoginFailed at the end.
        public void handleMessage(Message message) {
            String cname = AppConfig.callerName();
            Logger.logMessage("LoginUI", "[mHandler4ChkToken]", cname, "" + message.what);
            if (message.what != -2) {
                LoginUi.showMessage(LoginUi.this, LoginUi.this.activity.getString(ResourceUtils.getStringId(LoginUi.this.activity, "sdk_login_fail")) + "HTTP_VAL_ERR");
            } else {
                try {
                    // The body goes through AppUtil.decode before it is read as UTF-8 JSON; a
                    // decode or parse error lands in the catch below.
                    byte[] b = AppUtil.decode((byte[]) message.obj);
                    String str = new String(b, "utf-8");
                    Logger.logMessage("LoginUI", "[mHandler4ChkToken]", cname, str);
                    JSONObject jsonObject = new JSONObject(str);
                    String code = "";
                    if(jsonObject.has("code"))
                    {
                        code = jsonObject.getString("code");
                    }
                    // The reset means an id from an earlier response is never sent with a later
                    // user info request.
                    LoginUi.this.thirdId = "";
                    if(jsonObject.has("id"))
                    {
                        LoginUi.this.thirdId = jsonObject.getString("id");
                    }
                    // Only the literal string "0" is accepted; a missing code or any other value,
                    // such as "1", falls to the failure branch. The return keeps the success path
                    // from reaching notifyLoginFailed.
                    if (!AppUtil.isEmpty(code) && "0".equals(code)) {
                        QUICKEntry.mUserid = LoginUi.this.userId;
                        QUICKEntry.mToken = LoginUi.this.token;
                        QUICKEntry.mEmail = LoginUi.this.email;
                        LoginUi.this.checkRealAuth();
                        return;
                    }
                    // The server's data text is appended to the failure toast. For example,
                    // {"code":"1"} without data gives the fail text plus TOKEN_EXPIRED, and so
                    // does a data value of "{}".
                    String data = jsonObject.optString("data");
                    if (AppUtil.isEmpty(data) || "{}".equals(data)) {
                        data = "TOKEN_EXPIRED";
                    }
                    LoginUi.showMessage(LoginUi.this, LoginUi.this.activity.getString(ResourceUtils.getStringId(LoginUi.this.activity, "sdk_login_fail")) + data);
                    // Returning here keeps the notifyLoginFailed at the end from running a second
                    // time.
                    LoginUi.this.notifyLoginFailed();
                    return;
                } catch (Exception e) {
                    // After the toast the code drops out of the try and reaches the single
                    // notifyLoginFailed below.
                    LoginUi.showMessage(LoginUi.this, LoginUi.this.activity.getString(ResourceUtils.getStringId(LoginUi.this.activity, "sdk_login_fail")) + "HTTP_VAL_RSP_ERR");
                    e.printStackTrace();
                }
            }
            LoginUi.this.notifyLoginFailed();
        }
    };
    // UI messages; -2 carries the response of the user info request
    public Handler uiHandler = new Handler() {
        // Message codes: 201 doLogin, 202 startSdkLogin, 204 checkToken, 10001 resize poll, 10005
        // close button, 10021 logout, 10031 reset; the inner switch handles the rest.
        public void handleMessage(Message message) {
            String cname = AppConfig.callerName();
            switch (message.what) {
                case 201:
                    LoginUi.this.doLogin();
                    break;
                case 202:
                    LoginUi.this.startSdkLogin();
                    break;
                case 204:
                    LoginUi.this.checkToken();
                    break;
                case 10001:
                    // The poll runs only while the dialog is showing. Without a showing dialog
                    // nothing is re-posted, so the loop ends by itself.
                    if (LoginUi.this.loginDialog != null && LoginUi.this.loginDialog.isShowing()) {
                        DisplayMetrics outMetrics = LoginUi.this.activity.getResources().getDisplayMetrics();
                        int height = outMetrics.heightPixels;
                        int width = outMetrics.widthPixels;
                        if (width != LoginUi.getScreenWidth(LoginUi.this) || height != LoginUi.getScreenHeight(LoginUi.this)) {
                            // setupDialogLayout resets the close button to invisible, so its
                            // visibility is saved first and restored when it was visible.
                            int visibility = LoginUi.this.getCloseButtonVisibility();
                            LoginUi.relayoutDialog(LoginUi.this);
                            if (visibility == View.VISIBLE) {
                                LoginUi.this.showCloseButton();
                            }
                        }
                        // Removing pending copies before posting again keeps at most one poll
                        // queued, every 500 ms.
                        LoginUi.this.uiHandler.removeMessages(10001);
                        LoginUi.this.uiHandler.sendEmptyMessageDelayed(10001, 500L);
                        break;
                    }
                    break;
                case 10005:
                    LoginUi.this.showCloseButton();
                    break;
                case 10021:
                    LoginUi.this.handleLogout();
                    break;
                case 10031:
                    LoginUi.this.resetLoginState();
                    break;
                default:
                    // Any what value not listed in either switch shows the retry popup.
                    switch (message.what) {
                        case -2:
                            try {
                                Logger.logMessage("LoginUI", "[mHandler4Csg]", cname, "" + message.what);
                                byte[] b = AppUtil.decode((byte[]) message.obj);
                                String str = new String(b, "utf-8");
                                Logger.logMessage("LoginUI", "[mHandler4Csg]", cname, str);
                                JSONObject jsonObject = new JSONObject(str);
                                String usage = jsonObject.optString("usage");
                                // For usage "create" the game must create an account. cpid and
                                // cpuid come from the response and are passed as "quickreg".
                                // pendingBind lets the next role report link that role to this
                                // QuickSDK user.
                                if ("create".equals(usage)) {
                                    LoginUi.setPendingBind(LoginUi.this, true);
                                    String cpid = jsonObject.getString("cpid");
                                    String cpuid = jsonObject.getString("cpuid");
                                    LoginUi.this.loginCallback.onSuccess("quickreg", new JSONObject().put("logintype", "" + QUICKEntry.mLoginType).put("cpid", cpid).put("cpuid", cpuid).toString(), "");
                                    LoginUi.this.closeLoginUi();
                                    return;
                                }
                                // Bind logins finish here with the QuickSDK user id as cpuid and
                                // the server's gec (empty when bound), before any u or p fields
                                // are read.
                                if (QUICKEntry.mLoginType == QUICKEntry.LOGIN_TYPE_BND) {
                                    LoginUi.this.loginCallback.onSuccess("auth", new JSONObject().put("logintype", "" + QUICKEntry.mLoginType).put("cpid", "quick").put("cpuid", QUICKEntry.mUserid).put("gec", jsonObject.optString("gec")).toString(), "");
                                    LoginUi.this.closeLoginUi();
                                    return;
                                }
                                // A non-empty u yields a custom-type auth result, whatever
                                // mLoginType is. Storing u against mUserid lets reportRoleInfo
                                // match a later accountId of u to this user.
                                String nickname = jsonObject.optString("nickname");
                                String u = jsonObject.optString("u");
                                String p = jsonObject.optString("p");
                                if (u != null && !"".equals(u)) {
                                    LoginUi.setPendingBind(LoginUi.this, false);
                                    LoginUi.getUserMap(LoginUi.this).put(u, QUICKEntry.mUserid);
                                    LoginUi.this.loginCallback.onSuccess("auth", new JSONObject().put("logintype", "" + QUICKEntry.LOGIN_TYPE_CUS).put("nickname", nickname).put("userid", u).put("token", p).put("cpid", "quick").put("cpuid", QUICKEntry.mUserid).toString(), "");
                                    LoginUi.this.closeLoginUi();
                                    return;
                                }
                                // Without u the login fails with a fixed toast and a posted 102.
                                LoginUi.showMessage(LoginUi.this, "登录失败,错误信息:USID为空");
                                LoginUi.this.scheduleLoginFailure();
                                return;
                            } catch (Exception e) {
                                // A malformed body, or a create answer without cpid or cpuid, ends
                                // here. It offers the retry popup instead of failing the login.
                                e.printStackTrace();
                            }
                            LoginUi.this.showFailPopup();
                            break;
                        case 100:
                            String msg = (String) message.obj;
                            Toast.makeText(LoginUi.this.activity, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 101:
                            // The obj must be an Integer; it becomes the new loginUiState.
                            int state = (Integer) message.obj;
                            LoginUi.this.setLoginUiState(state);
                            break;
                        case 102:
                            LoginUi.this.notifyLoginFailed();
                            break;
                        case 103:
                            // setupAccount either sends the user info request or fails the login.
                            LoginUi.this.setupAccount();
                            return;
                        default:
                            LoginUi.this.showFailPopup();
                        }
                    }
        }
    };

    /**
     * Exceptions from notifier registration are only printed, so construction still succeeds.
     */
    public LoginUi(Activity activity) {
        Logger.logCaller();
        this.activity = activity;

        try {
            QuickSDK.getInstance().setLoginNotifier(this.loginNotifier);
            QuickSDK.getInstance().setLogoutNotifier(this.logoutNotifier);
            QuickSDK.getInstance().setSwitchAccountNotifier(this.switchAccountNotifier);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call sizes the window to the full current screen and installs the login layout again,
     * which recreates the close button. Callers that need the button's visibility must save and
     * restore it.
     */
    private void setupDialogLayout() {
        if (this.loginDialog == null) {
            return;
        }

        try {
            DisplayMetrics outMetrics = this.activity.getResources().getDisplayMetrics();
            this.screenHeight = outMetrics.heightPixels;
            this.screenWidth = outMetrics.widthPixels;
            Window window = this.loginDialog.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.width = this.screenWidth;
            windowParams.height = this.screenHeight;
            this.loginDialog.getWindow().setAttributes(windowParams);
            int loginViewId = ResourceUtils.getLayoutId(this.activity, "gmo_sdk_login_cmn_layout");
            this.loginDialog.setContentView(loginViewId);
            // The close button id is looked up by name. The listener compares clicked views
            // against it, dismisses the dialog and reports onClose.
            int closeButtonId = ResourceUtils.getViewId(this.loginDialog.getContext(), "btnclose");
            View.OnClickListener clickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    if (view.getId() == closeButtonId) {
                        LoginUi.this.loginDialog.dismiss();
                        LoginUi.this.loginCallback.onClose();
                    }

                }
            };
            this.closeButton = this.loginDialog.findViewById(closeButtonId);
            this.closeButton.setOnClickListener(clickListener);
            // The close button starts invisible. Message 10005 reveals it after 4 s.
            this.closeButton.setVisibility(View.INVISIBLE);
            this.logLoginState(this.loginUiState);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Static accessors give the anonymous handlers read access to the saved screen size.
     */
    public static int getScreenWidth(LoginUi ins) {
        return ins.screenWidth;
    }

    /**
     * There is no locking, so the lazy creation assumes calls come from one thread.
     */
    public static LoginUi getInstance(Activity activity) {
        if (instance == null) {
            instance = new LoginUi(activity);
        }

        return instance;
    }

    /**
     * Returns the value it stored.
     */
    public static String setThirdId(LoginUi instance,String thirdId) {
        instance.thirdId = thirdId;
        return instance.thirdId;
    }

    public static boolean setPendingBind(LoginUi instance,boolean value) {
        instance.pendingBind = value;
        return instance.pendingBind;
    }

    public static int getScreenHeight(LoginUi ins) {
        return ins.screenHeight;
    }

    /**
     * The toast is shown when uiHandler handles message 100, on the thread whose Looper uiHandler
     * was created on, not inside the caller.
     */
    public static void showMessage(LoginUi ins, String msg) {
        ins.postToastMessage(msg);
    }

    private void postToastMessage(String msg) {
        this.uiHandler.sendMessage(this.uiHandler.obtainMessage(100, msg));
    }

    public static void relayoutDialog(LoginUi ins) {
        ins.setupDialogLayout();
    }

    public static Map<String, String> getUserMap(LoginUi ins) {
        return ins.userIdMap;
    }

    /**
     * Replaces empty role fields with defaults, for example roleVip "" becomes "0" and roleName ""
     * becomes "1". roleSex is left unchanged.
     */
    public static void normalizeRoleFields() {
        GameRoleData.roleId = AppUtil.isEmpty(GameRoleData.roleId) ? "1" : GameRoleData.roleId;
        GameRoleData.roleName = AppUtil.isEmpty(GameRoleData.roleName) ? "1" : GameRoleData.roleName;
        GameRoleData.roleLevel = AppUtil.isEmpty(GameRoleData.roleLevel) ? "1" : GameRoleData.roleLevel;
        GameRoleData.roleVip = AppUtil.isEmpty(GameRoleData.roleVip) ? "0" : GameRoleData.roleVip;
        GameRoleData.roleServId = AppUtil.isEmpty(GameRoleData.roleServId) ? "1" : GameRoleData.roleServId;
        GameRoleData.roleServName = !AppUtil.isEmpty(GameRoleData.roleServName) ? GameRoleData.roleServName : "1";
        GameRoleData.roleBalance = AppUtil.isEmpty(GameRoleData.roleBalance) ? "0" : GameRoleData.roleBalance;
        GameRoleData.roleExtra = !AppUtil.isEmpty(GameRoleData.roleExtra) ? GameRoleData.roleExtra : "0";
    }

    /**
     * Logs the state only; no field changes.
     */
    public void logLoginState(int state) {
        Logger.logValue("state=" + state);
    }



    public void setLoginCallback(LoginCallback callback) {
        this.loginCallback = callback;
    }

    /**
     * Only the local fields change here. QUICKEntry is filled only after the server accepts the
     * token, and message 204 runs the check from the handler queue.
     */
    public void handleLoginInfo(UserInfo uinfo) {
        Logger.logMessage("LoginUI", AppConfig.callerName());
        this.userId = uinfo.getUID();
        this.token = uinfo.getToken();
        Logger.logMessage("LoginUI", "loginGetInfo", this.userId);
        this.scheduleTokenCheck();
    }

    /**
     * Reports a role to QuickSDK only when the role can be traced to the QuickSDK user now logged
     * in. It needs a non-empty QUICKEntry.mUserid, and it overwrites the shared GameRoleData
     * fields on each call.
     */
    public void reportRoleInfo(String data) {
        String cname = AppConfig.callerName();
        Logger.logMessage("LoginUI", cname, data);
        if (AppUtil.isEmpty(QUICKEntry.mUserid)) {
            Logger.logMessage("LoginUI", cname, "====warning: userid empty");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(data);
                String behavior = "";
                if(jsonObject.has("actionType"))
                {
                    behavior = jsonObject.getString("actionType");
                }
                GameRoleData.roleId = "";
                if(jsonObject.has("roleId"))
                {
                    GameRoleData.roleId = jsonObject.getString("roleId");
                }
                GameRoleData.roleName = "";
                if(jsonObject.has("roleName"))
                {
                    GameRoleData.roleName = jsonObject.getString("roleName");
                }
                // An absent field gets a default: roleLevel "0", roleServName "s0", roleSex "0",
                // and roleBalance "10", which is read from the key roleBalance1.
                GameRoleData.roleLevel = "0";
                if(jsonObject.has("roleLevel"))
                {
                    GameRoleData.roleLevel = jsonObject.getString("roleLevel");
                }
                GameRoleData.roleVip = "0";
                if(jsonObject.has("roleVip"))
                {
                    GameRoleData.roleVip = jsonObject.getString("roleVip");
                }
                GameRoleData.roleServId = "0";
                if(jsonObject.has("roleServId"))
                {
                    GameRoleData.roleServId = jsonObject.getString("roleServId");
                }
                GameRoleData.roleServName = "s0";
                if(jsonObject.has("roleServName"))
                {
                    GameRoleData.roleServName = jsonObject.getString("roleServName");
                }
                GameRoleData.roleSex = "0";
                if(jsonObject.has("roleSex"))
                {
                    GameRoleData.roleSex = jsonObject.getString("roleSex");
                }
                GameRoleData.roleBalance = "10";
                if(jsonObject.has("roleBalance1"))
                {
                    GameRoleData.roleBalance = jsonObject.getString("roleBalance1");
                }
                // The first report after a "create" answer maps its role id to the current user,
                // and only that report does so.
                if (this.pendingBind) {
                    this.pendingBind = false;
                    this.userIdMap.put(GameRoleData.roleId, QUICKEntry.mUserid);
                }

                // The accountId mapping is tried first and the roleId mapping second. For example,
                // after the server returned u "A1" for user Q1, a report with accountId "A1"
                // resolves to Q1.
                String accountId = jsonObject.optString("accountId");
                String userid = "";
                if (!AppUtil.isEmpty(accountId)) {
                    userid = this.userIdMap.get(accountId);
                }

                if (AppUtil.isEmpty(userid)) {
                    userid = this.userIdMap.get(GameRoleData.roleId);
                }

                // The role is reported only when the mapped id equals the current mUserid. After a
                // switch to user Q2, a role mapped to Q1 is only logged.
                if (!AppUtil.isEmpty(userid) && userid.equals(QUICKEntry.mUserid)) {
                    GameRoleInfo roleInfo = new GameRoleInfo();
                    roleInfo.setServerID(GameRoleData.roleServId);
                    roleInfo.setServerName(GameRoleData.roleServName);
                    roleInfo.setGameRoleName(GameRoleData.roleName);
                    roleInfo.setGameRoleID(GameRoleData.roleId);
                    roleInfo.setGameBalance(GameRoleData.roleBalance);
                    roleInfo.setVipLevel(GameRoleData.roleVip);
                    roleInfo.setGameUserLevel(GameRoleData.roleLevel);
                    // Fields the input does not supply get fixed values; the create time is the
                    // current time in epoch seconds.
                    roleInfo.setPartyName("无敌");
                    roleInfo.setRoleCreateTime(String.valueOf(System.currentTimeMillis() / 1000L));
                    roleInfo.setPartyId("1100");
                    roleInfo.setGameRoleGender(GameRoleData.roleSex);
                    roleInfo.setGameRolePower("38");
                    roleInfo.setPartyRoleId("11");
                    roleInfo.setPartyRoleName("路人甲");
                    roleInfo.setProfessionId("38");
                    roleInfo.setProfession("无");
                    roleInfo.setFriendlist("无");
                    // "create" calls setGameRoleInfo twice, first with true and then with false.
                    // "login" and "levelUp" call it once with false. "exitServer" and any other
                    // actionType report nothing.
                    if ("create".equals(behavior)) {
                        Logger.logMessage("LoginUI", cname, "create");
                        User.getInstance().setGameRoleInfo(this.activity, roleInfo, true);
                        User.getInstance().setGameRoleInfo(this.activity, roleInfo, false);
                    } else if ("login".equals(behavior)) {
                        Logger.logMessage("LoginUI", cname, "login");
                        User.getInstance().setGameRoleInfo(this.activity, roleInfo, false);
                    } else if ("levelUp".equals(behavior)) {
                        Logger.logMessage("LoginUI", cname, "levelUp");
                        User.getInstance().setGameRoleInfo(this.activity, roleInfo, false);
                    } else if ("exitServer".equals(behavior)) {
                    }

                    String pointValue = "";
                    if(jsonObject.has("pointValue"))
                    {
                        pointValue = jsonObject.getString("pointValue");
                    }
                    String lastLevelTime = "";
                    if(jsonObject.has("cTimeStamp"))
                    {
                        lastLevelTime = jsonObject.getString("cTimeStamp");
                    }

                    // Both values must be non-empty. A non-numeric value throws
                    // NumberFormatException, which is caught here and does not abort the rest of
                    // the report.
                    if (!AppUtil.isEmpty(pointValue) && !AppUtil.isEmpty(lastLevelTime)) {
                        try {
                            Map<String, Long> pointData = new HashMap<>();
                            pointData.put("pointValue", Long.parseLong(pointValue));
                            pointData.put("cTimeStamp", Long.parseLong(lastLevelTime));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Logger.logMessage("LoginUI", cname, userid, QUICKEntry.mUserid, GameRoleData.roleId, "-----not match, can't be reported");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Packs cmd, msg and tag into JSON, or sends "{}" when building it fails, and hands the result
     * to ReportManager with the common parameters.
     */
    public void uploadLog(String cmd, String msg, String tag) {
        Logger.logMessage("LoginUI", AppConfig.callerName(), cmd, msg, tag);
        JSONObject j = new JSONObject();
        String content;

        try {
            j.put("tag", tag);
            j.put("msg", msg);
            j.put("cmd", cmd);
            content = j.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            content = "{}";
        }

        ReportManager.getInstance(this.activity).report(51, 1, "uploadsg", content, AppUtil.getCommonParams());
    }

    public boolean isDialogShowing() {
        return this.loginDialog != null && this.loginDialog.isShowing();
    }

    public void showCloseButton() {
        Logger.logCaller();
        // Removing the queued 10005 stops the 4 s timer from acting again when the button is shown
        // earlier.
        this.uiHandler.removeMessages(10005);

        try {
            if (this.loginDialog == null) {
                return;
            }

            int viewId = ResourceUtils.getViewId(this.loginDialog.getContext(), "btnclose");
            // The button is looked up again because setupDialogLayout may have replaced the
            // layout. Errors are ignored, so a missing view leaves the UI as it is.
            this.closeButton = this.loginDialog.findViewById(viewId);
            if (this.closeButton != null) {
                this.closeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

    }

    public void setLoginUiState(int state) {
        Logger.logMessage("setLoginUIStateMain", "" + state);
        this.loginUiState = state;
    }

    /**
     * Returns only VISIBLE or INVISIBLE. It gives INVISIBLE when there is no dialog or button, or
     * on any error.
     */
    public int getCloseButtonVisibility() {
        Logger.logCaller();

        try {
            if (this.loginDialog == null) {
                return View.INVISIBLE;
            }

            int viewId = ResourceUtils.getViewId(this.loginDialog.getContext(), "btnclose");
            // The lookup also refreshes the cached closeButton field.
            this.closeButton = this.loginDialog.findViewById(viewId);
            if (this.closeButton != null && this.closeButton.getVisibility() == View.VISIBLE) {
                return View.VISIBLE;
            }
        } catch (Exception e) {
        }

        return View.INVISIBLE;
    }

    public void showLoginDialog() {
        Logger.logMessage("LoginUI", AppConfig.callerName());

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            // Dismissing first drops any earlier dialog and its queued 10001 and 10005 messages
            // before the new dialog replaces the reference.
            this.dismissDialog();
            this.loginDialog = builder.create();

            try {
                // A failing show is only printed; setup continues with the same dialog.
                this.loginDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.loginDialog.setCanceledOnTouchOutside(false);
            this.loginDialog.setCancelable(false);
            this.setupDialogLayout();
            // Three steps are queued in order: the close button shows after 4 s, the first resize
            // poll runs after 500 ms, and login starts at once through 201.
            this.uiHandler.sendEmptyMessageDelayed(10005, 4000L);
            this.uiHandler.sendEmptyMessageDelayed(10001, 500L);
            this.logLoginState(2);
            this.scheduleLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decides whether a login can start and how. On initStatus 1 it only toasts that
     * initialization is running. On 0 or -1 it starts the SDK initialization and returns without
     * logging in. Any other status goes on to the login.
     */
    public void doLogin() {
        String cname = AppConfig.callerName();
        Logger.logMessage("LoginUI", cname);
        this.logLoginState(2);
        this.bindInfo = "{}";
        // Bind logins take their bind data from QUICKEntry; all other types keep "{}".
        if (QUICKEntry.mLoginType == QUICKEntry.LOGIN_TYPE_BND) {
            this.bindInfo = QUICKEntry.mBindInfo;
        }

        try {
            QuickSdkAdapter ins = QuickSdkAdapter.getInstance(this.activity);
            Logger.logMessage("LoginUI", cname, "ins.m_initStatusEx=" + ins.initStatus);
            if (ins.initStatus == 1) {
                this.postToastMessage(this.activity.getString(ResourceUtils.getStringId(this.activity, "sdk_login_initing")));
                return;
            }

            if (ins.initStatus == 0 || ins.initStatus == -1) {
                ins.initSdkDefault(this.activity);
                return;
            }

            Logger.logMessage("LoginUI", cname, "login===info", "user start login");
            // A focus login with a stored user id and age 18 or more is reported at once, without
            // an SDK login. With age 17, or no stored id, it goes through startSdkLogin.
            if (QUICKEntry.mLoginType == QUICKEntry.LOGIN_TYPE_FOCUS && !AppUtil.isEmpty(QUICKEntry.mUserid) && QUICKEntry.mAge >= 18) {
                this.loginCallback.onSuccess("auth", new JSONObject().put("logintype", "" + QUICKEntry.mLoginType).put("cpid", "quick").put("cpuid", QUICKEntry.mUserid).toString(), "");
                this.closeLoginUi();
                return;
            }

            this.startSdkLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startSdkLogin() {
        Logger.logMessage("LoginUI", AppConfig.callerName());

        try {
            // For one package name the dialog closes before the SDK login starts. Any other app
            // keeps it open until a result arrives.
            if ("com.yy.dwsd.gg".equals(this.activity.getPackageName())) {
                this.closeLoginUi();
            }

            User.getInstance().login(this.activity);
        } catch (Exception e) {
            e.printStackTrace();
            // A throwing SDK login call fails the login directly instead of waiting for a
            // notifier.
            this.notifyLoginFailed();
        }

    }

    public void scheduleTokenCheck() {
        this.uiHandler.sendEmptyMessage(204);
    }

    /**
     * Sends the QuickSDK uid and token to the server for checking; the answer arrives in
     * tokenHandler.
     */
    public void checkToken() {
        Logger.logMessage("LoginUI", AppConfig.callerName());

        try {
            RequestParams requestParams = new RequestParams();
            Map<String, String> paramMap = requestParams.toMap();
            paramMap.put("cmdType", String.valueOf(208));
            paramMap.put("http_url", ChannelConfig.secretA + "/g/sdkv2/qkuser.jsp");
            paramMap.put("http_type", "3");
            StringBuilder builder = new StringBuilder();
            Map<String, String> reportMap = ReportParams.refresh(this.activity).params;
            // Every non-null report parameter is appended as an unencoded key=value& pair. A map
            // {a=1} gives "a=1&", and the 3rd_ fields follow with their own trailing &.
            for (Object key : reportMap.keySet().toArray()) {
                if (reportMap.get(key) != null) {
                    builder.append(key + "=" + reportMap.get(key) + "&");
                }
            }

            builder.append("3rd_cpid=quick&");
            // URLEncoder.encode throws on a null userId or token; the catch turns that into a
            // login failure.
            builder.append("3rd_userid=" + URLEncoder.encode(this.userId, "utf-8") + "&");
            builder.append("3rd_token=" + URLEncoder.encode(this.token, "utf-8") + "&");
            paramMap.put("http_data", builder.toString());
            HttpRequest httpRequest = new HttpRequest(this.activity);
            httpRequest.send(this.tokenHandler, requestParams, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            this.notifyLoginFailed();
        }

    }

    /**
     * Sets QUICKEntry's age from the QuickSDK real-name function 105, then continues to account
     * setup. When the function is not supported, age 18 is set and the login goes on.
     */
    public void checkRealAuth() {
        final String cname = AppConfig.callerName();
        Logger.logMessage("LoginUI", cname);

        try {
            if (!Extend.getInstance().isFunctionSupported(105)) {

                Logger.logMessage("LoginUI", cname, "REAL_NAME_REGISTER isFunctionSupported ---NO---");
                ReportParams.putParam(this.activity, "realAuthNoFunc", "1");
                QUICKEntry.setAge(this.activity, 18);
                this.scheduleAccountSetup();
                return;
            }

            ReportParams.putParam(this.activity, "realAuthNoFunc", "0");
            Extend.getInstance().callFunctionWithParamsCallBack(this.activity, 105, new BaseCallBack() {
                public void onSuccess(Object... objects) {
                    String cname = AppConfig.callerName();
                    Logger.logMessage("LoginUI", "[REAL_NAME_REGISTER]", cname);
                    // If onSuccess gets no arguments, neither account setup nor a failure is
                    // posted.
                    if (objects != null && objects.length > 0) {
                        JSONObject json = (JSONObject)objects[0];
                        Logger.logMessage("LoginUI", "[REAL_NAME_REGISTER]", cname, "json", "==========" + json.toString());

                        try {
                            // All five keys must be present, since the JSON getters throw on a
                            // missing key.
                            String uid = json.getString("uid");
                            int age = json.getInt("age");
                            boolean realName = json.getBoolean("realName");
                            boolean resumeGame = json.getBoolean("resumeGame");
                            String other = json.getString("other");
                            // Age rules: a real-name result with a negative age becomes 18.
                            // Without real name, resumeGame true also becomes 18. Otherwise the
                            // reported age is kept, for example realName false, resumeGame false
                            // and age -1 gives -1. Setup continues whatever the age.
                            if (realName) {
                                if (age < 0) {
                                    age = 18;
                                }
                            } else if (resumeGame) {
                                age = 18;
                            }

                            QUICKEntry.setAge(LoginUi.this.activity, age);
                            LoginUi.this.scheduleAccountSetup();
                        } catch (Exception e) {
                            // A malformed result sets the error age and fails the login.
                            QUICKEntry.setAge(LoginUi.this.activity, QUICKEntry.REAL_AUTH_STATUS_ERR);
                            LoginUi.this.scheduleLoginFailure();
                            LoginUi.this.uploadLog("realAuth", e.getMessage(), "realAuthFail");
                        }

                    }
                }

                public void onFailed(Object... objects) {
                    Logger.logMessage("LoginUI", "[REAL_NAME_REGISTER]", AppConfig.callerName());
                    QUICKEntry.setAge(LoginUi.this.activity, QUICKEntry.REAL_AUTH_STATUS_ERR);
                    LoginUi.this.scheduleLoginFailure();
                    LoginUi.this.uploadLog("realAuth", "onFailed", "realAuthFail");
                }
            });
        } catch (Exception e) {
            // When the call itself throws, the age is set to REAL_AUTH_STATUS_NO and the login
            // still continues. Errors inside the callback fail the login instead.
            QUICKEntry.setAge(this.activity, QUICKEntry.REAL_AUTH_STATUS_NO);
            this.scheduleAccountSetup();
            this.uploadLog("realAuth", e.getMessage(), "realAuthFail");
        }

    }

    /**
     * Uses the same age rules as checkRealAuth, but reports the age to QUICKEntry.mQueryRealAuthCb
     * instead of moving the login forward. The callback is read once at the start, so later
     * reassignment does not redirect this query.
     */
    protected void queryRealAuth() {
        final String cname = AppConfig.callerName();
        Logger.logMessage("LoginUI", cname);
        final QUICKEntry.QueryRealAuthCb cb = QUICKEntry.mQueryRealAuthCb;

        try {
            if (!Extend.getInstance().isFunctionSupported(105)) {
                ReportParams.putParam(this.activity, "realAuthNoFunc", "1");
                Logger.logMessage("LoginUI", cname, "REAL_NAME_REGISTER isFunctionSupported ---NO---");
                QUICKEntry.setAge(this.activity, 18);
                // Without the function the callback gets QUICKEntry.mAge after the age is set to
                // 18.
                cb.onSuccess(QUICKEntry.mAge);
                return;
            }

            ReportParams.putParam(this.activity, "realAuthNoFunc", "0");
            Extend.getInstance().callFunctionWithParamsCallBack(this.activity, 105, new BaseCallBack() {
                public void onSuccess(Object... objects) {
                    String cname1 = AppConfig.callerName();
                    Logger.logMessage("LoginUI", "[REAL_NAME_REGISTER]", cname1);
                    if (objects != null && objects.length > 0) {
                        JSONObject json = (JSONObject)objects[0];
                        Logger.logMessage("LoginUI", "[REAL_NAME_REGISTER]", cname1, "json", "==========" + json.toString());

                        try {
                            String uid = json.getString("uid");
                            int age = json.getInt("age");
                            boolean realName = json.getBoolean("realName");
                            boolean resumeGame = json.getBoolean("resumeGame");
                            String other = json.getString("other");
                            if (realName) {
                                if (age < 0) {
                                    age = 18;
                                }
                            } else if (resumeGame) {
                                age = 18;
                            }

                            QUICKEntry.setAge(LoginUi.this.activity, age);
                            // The callback receives the adjusted age, for example 18 when realName
                            // is true and age is -1.
                            cb.onSuccess(age);
                        } catch (Exception e) {
                            QUICKEntry.setAge(LoginUi.this.activity, QUICKEntry.REAL_AUTH_STATUS_ERR);
                            // The exception message passes through AppUtil.normalize before it
                            // reaches onFail.
                            cb.onFail(AppUtil.normalize(e.getMessage()));
                        }

                    }
                }

                public void onFailed(Object... objects) {
                    Logger.logMessage("LoginUI", "[onFailed]", AppConfig.callerName());
                    QUICKEntry.setAge(LoginUi.this.activity, QUICKEntry.REAL_AUTH_STATUS_ERR);
                    cb.onFail("onFailed");
                }
            });
        } catch (Exception e) {
            QUICKEntry.setAge(this.activity, QUICKEntry.REAL_AUTH_STATUS_NO);
            // Here the raw exception message goes to onFail, after the age is set to
            // REAL_AUTH_STATUS_NO.
            cb.onFail(e.getMessage());
        }

    }

    /**
     * The schedule methods post message codes so the work runs on uiHandler's thread, in the order
     * the messages were queued.
     */
    public void scheduleLogin() {
        Logger.logCaller();
        this.uiHandler.sendEmptyMessage(201);
    }

    public void scheduleSdkLogin() {
        Logger.logCaller();
        this.uiHandler.sendEmptyMessage(202);
    }

    public void scheduleAccountSetup() {
        Logger.logCaller();
        this.uiHandler.sendEmptyMessage(103);
    }

    /**
     * Stores the user id as the SDK uid, then fetches the game account. An empty mUserid fails the
     * login.
     */
    public void setupAccount() {
        Logger.logCaller();
        QUICKEntry.setSdkUid(this.activity, QUICKEntry.mUserid);
        this.logLoginState(2);

        try {
            if (!AppUtil.isEmpty(QUICKEntry.mUserid)) {
                this.requestUserInfo();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.notifyLoginFailed();
    }

    public void scheduleLoginFailure() {
        Logger.logCaller();
        this.uiHandler.sendEmptyMessage(102);
    }

    /**
     * Clears all login state and closes the dialog before the game is told. setLoginCallback must
     * have been called first, since only JSONException is caught here.
     */
    public void notifyLoginFailed() {
        Logger.logCaller();
        this.resetLoginState();

        try {
            // The failure payload carries only logintype and cpid "quick".
            this.loginCallback.onFail("", (new JSONObject()).put("logintype", "" + QUICKEntry.mLoginType).put("cpid", "quick").toString(), "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the QuickSDK ids in QUICKEntry and here, sets the UI state back to 1 and closes the
     * dialog. userIdMap and pendingBind are kept, so role reports still match after the same user
     * logs in again.
     */
    public void resetLoginState() {
        Logger.logCaller();
        QUICKEntry.mUserid = "";
        QUICKEntry.mToken = "";
        QUICKEntry.setSdkUid(this.activity, QUICKEntry.mUserid);
        this.userId = "";
        this.token = "";
        this.loginUiState = 1;
        this.logLoginState(1);
        this.closeLoginUi();
    }

    public void scheduleReset() {
        Logger.logCaller();
        this.uiHandler.sendEmptyMessage(10031);
    }

    public void scheduleLogout() {
        Logger.logCaller();
        this.uiHandler.sendEmptyMessage(10021);
    }

    /**
     * Runs the reset before the game's logout callback, so the callback sees empty ids; the
     * callback is skipped when none is registered.
     */
    public void handleLogout() {
        Logger.logCaller();

        try {
            this.resetLoginState();
            if (QUICKEntry.mLogoutCallback != null) {
                QUICKEntry.mLogoutCallback.onLogout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no user id is held. Otherwise it blocks the calling thread for 300 ms
     * after requesting the SDK logout; the logout notifier then posts 10021.
     */
    public void logoutSdk() {
        Logger.logCaller();

        try {
            if (AppUtil.isEmpty(this.userId)) {
                return;
            }

            User.getInstance().logout(this.activity);
            Thread.sleep(300L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancelling 10001 and 10005 first keeps queued polls and reveals from acting on the old
     * dialog. The null reference makes isDialogShowing false.
     */
    public void dismissDialog() {
        if (this.uiHandler != null) {
            this.uiHandler.removeMessages(10001);
            this.uiHandler.removeMessages(10005);
        }

        if (this.loginDialog != null && this.loginDialog.isShowing()) {
            this.loginDialog.dismiss();
        }

        this.loginDialog = null;
    }

    public void closeLoginUi() {
        Logger.logCaller();
        this.dismissDialog();
    }

    /**
     * Asks the server for the game account of the accepted QuickSDK user, using the QUICKEntry
     * values set by tokenHandler. The response reaches uiHandler as message -2.
     */
    public void requestUserInfo() {
        Logger.logCaller();
        String userid = QUICKEntry.mUserid;
        String token = QUICKEntry.mToken;
        String email = QUICKEntry.mEmail;
        if (AppUtil.isEmpty(userid)) {
            this.notifyLoginFailed();
        } else {
            this.logLoginState(2);

            try {
                RequestParams requestParams = new RequestParams();
                Map<String, String> paramMap = requestParams.toMap();
                paramMap.put("cmdType", String.valueOf(208));
                paramMap.put("http_url", ChannelConfig.encodedNames[0] + "/g/sg/csg.jsp");
                paramMap.put("http_type", "3");
                StringBuilder builder = new StringBuilder();
                Map<String, String> reportMap = ReportParams.refresh(this.activity).params;
                for (Object key : reportMap.keySet().toArray()) {
                    if (reportMap.get(key) != null) {
                        builder.append(key + "=" + reportMap.get(key) + "&");
                    }
                }

                builder.append("3rd_cpid=quick&");
                // The uid and thirdId are appended unencoded, while email and bindInfo are
                // normalized and URL-encoded.
                builder.append("3rd_uid=" + userid + "&");
                builder.append("3rd_email=" + URLEncoder.encode(AppUtil.normalize(email), "utf-8") + "&");
                // Only bind logins send bindInfo, which doLogin filled from QUICKEntry.mBindInfo.
                if (QUICKEntry.mLoginType == QUICKEntry.LOGIN_TYPE_BND) {
                    builder.append("3rd_bindInfo=" + URLEncoder.encode(AppUtil.normalize(this.bindInfo), "utf-8") + "&");
                }

                builder.append("3rd_id=" + this.thirdId + "&");
                paramMap.put("http_data", builder.toString());
                Logger.logMessage("LoginUI getUserInfo2 mHandler", String.valueOf(this.uiHandler));
                HttpRequest httpRequest = new HttpRequest(this.activity);
                httpRequest.send(this.uiHandler, requestParams, null, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Confirm sends the user info request again with the same QUICKEntry values; cancel fails the
     * login and closes the dialog.
     */
    public void showFailPopup() {
        final PopupDialog pDialog = new PopupDialog(this.activity);
        pDialog.setType(2);
        pDialog.setTitle(this.activity.getString(ResourceUtils.getStringId(this.activity, "sdk_pop_title")));
        pDialog.setMessage(this.activity.getString(ResourceUtils.getStringId(this.activity, "sdk_pop_fail_body")));
        pDialog.setPopupCallback(new PopupDialog.PopupCallback() {
            public void onConfirm() {
                pDialog.dismiss();
                LoginUi.this.requestUserInfo();
            }

            public void onCancel() {
                pDialog.dismiss();
                LoginUi.this.notifyLoginFailed();
            }
        });
        pDialog.show();
    }
}
