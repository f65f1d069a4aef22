/*
 * Drives login and the account flows through LoginUi, QuickSdkAdapter and QUICKEntry, with the SDK
 * classes scripted by tests. A login call from Lua starts SDK init if it has not run, signs in
 * through QuickSDK as the quick.account user, and shows the login dialog while it waits on the
 * server. It then sends onLoginCallback or onLoginFail to Lua and saves the encoded session
 * record. Further tests cover bind and pay logins, sign-out, account switch and kick-off,
 * real-name age checks, role reports, quitting and lifecycle forwarding. QUICKEntry statics such
 * as mUserid and mAge carry the logged-in state from one call to the next.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.android.inf.ref.quick.QUICKEntry;
import com.brivador.AppConfig;
import com.brivador.AppUtil;
import com.brivador.ChannelConfig;
import com.brivador.LoginUi;
import com.brivador.QuickSdkAdapter;
import com.quicksdk.Extend;
import com.quicksdk.QuickSDK;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ExitTrap;
import standin.GameServer;

public class LoginTest extends AppTestBase {

    /**
     * cus is an ordinary login request, and auto reuses the login type saved by an earlier hall
     * entry.
     */
    private static final String CUS = "{\"loginType\":\"cus\"}";
    private static final String AUTO = "{\"loginType\":\"auto\"}";

    private LoginUi loginUi() {
        return LoginUi.getInstance(activity);
    }

    private long sdkEvents(String event) {
        return QuickSDK.events.stream().filter(event::equals).count();
    }

    @Test
    public void loginCreatesANewAccountThenLogsTheKnownUserIn() throws Exception {
        launch();
        // initStatus is 0 before the first login and 2 once that login has run init.
        assertEquals(0, QuickSdkAdapter.getInstance(activity).initStatus);
        // Called directly rather than through lua, so the dialog can be checked before settle lets
        // the server reply.
        FuncFromNative.callAsync("login", CUS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginUi().isDialogShowing());
        View close = loginUi().loginDialog.findViewById(app().getResources().getIdentifier("btnclose", "id", app().getPackageName()));
        // The dialog's close button starts hidden and appears later; 4 s of looper time is enough
        // for it to show.
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(2, QuickSdkAdapter.getInstance(activity).initStatus);
        // The last two SDK events are init followed by login, so one login call runs init first.
        assertEquals(Arrays.asList("init standin-product", "login alice"), QuickSDK.events.subList(QuickSDK.events.size() - 2, QuickSDK.events.size()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, close.getVisibility());
        settle();

        // A new user: Lua gets onLogout and then onLoginCallback with loginType reg and the SDK
        // account as cpuid, and mAge ends at 18.
        assertEquals(Arrays.asList("onLogout", "onLoginCallback"), luaCmds());
        assertEquals("reg", toLua("onLoginCallback").get(0).getString("loginType"));
        assertEquals("alice", toLua("onLoginCallback").get(0).getString("cpuid"));
        assertEquals(18, QUICKEntry.mAge);
        assertFalse(loginUi().isDialogShowing());

        // The second login finds alice known to the server as user 10001, returns its token and
        // saves a session record without the cmd key.
        lua("login", CUS);
        JSONObject known = toLua("onLoginCallback").get(1);
        assertEquals("cus", known.getString("loginType"));
        assertEquals("10001", known.getString("userid"));
        assertEquals(GameServer.tokenFor("10001"), known.getString("token"));
        JSONObject saved = new JSONObject(AppUtil.decode(pref("LastSessionRecord")));
        assertEquals("10001", saved.getString("userid"));
        assertFalse(saved.has("cmd"));

        // With isforce "1", QuickSDK logs out once before the login, which gives a third callback.
        lua("login", "{\"loginType\":\"cus\",\"isforce\":\"1\"}");
        assertEquals(1, sdkEvents("logout"));
        assertEquals(3, toLua("onLoginCallback").size());
    }

    @Test
    public void aWaitingLoginToldToWaitWhileInitRuns() throws Exception {
        launch();
        // With initStatus set to 1, login only shows the waiting toast and never calls QuickSDK
        // login.
        QuickSdkAdapter.getInstance(activity).initStatus = 1;
        lua("login", CUS);
        assertEquals("正在初始化,请稍候", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sdkEvents("login alice"));
    }

    @Test
    public void autoLoginUsesTheSavedTypeAndReportsItsFailure() throws Exception {
        launch();
        lua("login", CUS);
        lua("enterHall", "{\"userid\":\"10001\",\"cpid\":\"quick\"}");
        // After enterHall has saved the login type, an auto login succeeds and answers Lua a
        // second time.
        lua("login", AUTO);
        assertEquals(2, toLua("onLoginCallback").size());

        // With no account the SDK login fails: the auto login reports onLoginFail, the normal one
        // does not, and the saved record is cleared to an empty object.
        System.clearProperty("quick.account");
        lua("login", AUTO);
        assertEquals(1, toLua("onLoginFail").size());
        lua("login", "{\"loginType\":\"normal\"}");
        assertEquals(1, toLua("onLoginFail").size());
        assertEquals("{}", AppUtil.decode(pref("LastSessionRecord")));
        assertFalse(loginUi().isDialogShowing());
    }

    @Test
    public void aRejectedTokenFailsWithItsReason() throws Exception {
        // The server rejects this token, so login shows the failure toast with its reason, sends
        // Lua nothing and leaves mUserid empty.
        System.setProperty("quick.token", "forged");
        launch();
        lua("login", CUS);
        assertEquals("登录失败:TOKEN_INVALID", ShadowToast.getTextOfLatestToast());
        assertFalse(loginUi().isDialogShowing());
        assertTrue(toLua("onLoginCallback").isEmpty());
        assertTrue(toLua("onLoginFail").isEmpty());
        assertEquals("", QUICKEntry.mUserid);
    }

    @Test
    public void tokenRepliesOtherThanCodeZeroFail() throws Exception {
        launch();
        lua("login", CUS);
        // Each case is {reply, reason}: a code other than "0" gives TOKEN_EXPIRED, a reply that is
        // not JSON gives HTTP_VAL_RSP_ERR, and what -1 with no reply gives HTTP_VAL_ERR.
        String[][] cases = {{"{\"code\":\"1\",\"data\":\"{}\"}", "TOKEN_EXPIRED"}, {"not json", "HTTP_VAL_RSP_ERR"}, {null, "HTTP_VAL_ERR"}};
        for (String[] c : cases) {
            // Replies are XOR-encoded with AppConfig.xorBytes and sent with what -2, which is the
            // form the handler decodes.
            Message msg = c[0] == null ? Message.obtain(null, -1) : Message.obtain(null, -2, AppConfig.xorBytes(c[0].getBytes()));
            loginUi().tokenHandler.handleMessage(msg);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("登录失败:" + c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aFailedUserInfoRequestOffersARetry() throws Exception {
        launch();
        // Pointing the user-info address at loopback port 1 makes the request fail, and the retry
        // popup appears.
        ChannelConfig.encodedNames[0] = "http://127.0.0.1:1";
        lua("login", CUS);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("获取用户信息失败,是否重试?", shadowOf(popup).getMessage().toString());
        ChannelConfig.encodedNames[0] = server.baseUrl();
        // Retrying after the address is put back completes the login.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, toLua("onLoginCallback").size());

        ChannelConfig.encodedNames[0] = "http://127.0.0.1:1";
        // For an auto login, declining the retry reports onLoginFail.
        activity.mLastLoginType = "auto";
        loginUi().requestUserInfo();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, toLua("onLoginFail").size());
    }

    @Test
    public void focusLoginOfAnAdultNeedsNoNewSignIn() throws Exception {
        launch();
        lua("login", CUS);
        // Alice is already signed in as an adult, so the focus login reuses that session: QuickSDK
        // login runs once, and the second callback carries loginType focus.
        lua("login", "{\"loginType\":\"focus\"}");
        assertEquals(1, sdkEvents("login alice"));
        assertEquals("focus", toLua("onLoginCallback").get(1).getString("loginType"));
    }

    @Test
    public void bindLoginSendsTheBindInfoAndTellsLua() throws Exception {
        launch();
        lua("login", CUS);
        QUICKEntry.loginForBnd(activity, "{\"acc\":\"g1\"}");
        settle();
        // The first csg.jsp request came from the login, so the bind is the second request,
        // carrying the bind info as 3rd_bindInfo.
        assertEquals("{\"acc\":\"g1\"}", received("/g/sg/csg.jsp").get(1).get("3rd_bindInfo"));
        assertEquals("alice", toLua("onBind").get(0).getString("cpuid"));
        // The server refuses a second bind with E_BOUND, which reaches Lua as onBindFail, and no
        // new onBind is sent.
        QUICKEntry.loginForBnd(activity, "{\"acc\":\"g2\"}");
        settle();
        assertEquals(1, toLua("onBind").size());
        assertEquals("E_BOUND", toLua("onBindFail").get(0).getString("nickName"));

        // A pay login sets LOGIN_TYPE_PAY and answers Lua with a cus callback.
        QUICKEntry.loginForPay(activity);
        settle();
        assertEquals(QUICKEntry.LOGIN_TYPE_PAY, QUICKEntry.mLoginType);
        assertEquals("cus", toLua("onLoginCallback").get(1).getString("loginType"));
    }

    @Test
    public void logoutSwitchAndKickOffClearTheUser() throws Exception {
        launch();
        lua("login", CUS);
        // Signing out empties mUserid and ends with onLogout to Lua.
        QUICKEntry.signOut(activity);
        settle();
        assertEquals("", QUICKEntry.mUserid);
        assertEquals("onLogout", luaCmds().get(luaCmds().size() - 1));

        // The switch-account notifier is a private field of QuickSDK, so it is fetched by
        // reflection and fired for bob.
        SwitchAccountNotifier switcher = (SwitchAccountNotifier) getField(QuickSDK.getInstance(), "switchAccountNotifier");
        switcher.onSuccess(new UserInfo("bob", GameServer.tokenFor("bob")));
        settle();
        assertEquals("bob", QUICKEntry.mUserid);
        assertEquals("bob", toLua("onLoginCallback").get(1).getString("cpuid"));

        // kickOff clears the user, empties the saved record and resets the error count.
        lua("kickOff", "{}");
        assertEquals("", QUICKEntry.mUserid);
        assertEquals("{}", AppUtil.decode(pref("LastSessionRecord")));
        assertEquals("0", pref("LastSessionErrCnt"));
    }

    @Test
    public void realAuthLogsInFirstThenQueriesAnUnknownAge() throws Exception {
        // With no account, sdkRealAuth first logs out and tries a login under an empty name, seen
        // in the "login " event and a shown dialog.
        System.clearProperty("quick.account");
        launch();
        lua("sdkRealAuth", "{}");
        assertEquals("onLogout", luaCmds().get(0));
        assertFalse(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(1, sdkEvents("login "));

        System.setProperty("quick.account", "alice");
        lua("login", CUS);
        // mAge -1 marks the age as unknown, so sdkRealAuth asks for it; with no scripted result
        // the answer is 18.
        QUICKEntry.mAge = -1;
        lua("sdkRealAuth", "{}");
        assertEquals(18, toLua("onRealAuth").get(0).getInt("age"));

        QUICKEntry.mAge = -1;
        // A scripted result of age 12 comes back to Lua as 12.
        Extend.realNameResult = new JSONObject("{\"uid\":\"alice\",\"age\":12,\"realName\":true,\"resumeGame\":false,\"other\":\"\"}");
        lua("sdkRealAuth", "{}");
        assertEquals(12, toLua("onRealAuth").get(1).getInt("age"));

        QUICKEntry.mAge = -1;
        // A result with no age gives -100 and comes with a msg.
        Extend.realNameResult = new JSONObject("{\"uid\":\"alice\"}");
        lua("sdkRealAuth", "{}");
        assertEquals(-100, toLua("onRealAuth").get(2).getInt("age"));
        assertTrue(toLua("onRealAuth").get(2).has("msg"));
    }

    @Test
    public void realNameResultSetsTheLoginAge() throws Exception {
        launch();
        // Each case is {realName, resumeGame, age, expected mAge}: real name with age -1 gives 18,
        // real name with 15 keeps 15, resumeGame without real name gives 18, and neither flag
        // keeps 12.
        String[][] cases = {{"true", "false", "-1", "18"}, {"true", "false", "15", "15"}, {"false", "true", "12", "18"}, {"false", "false", "12", "12"}};
        for (String[] c : cases) {
            Extend.realNameResult = new JSONObject().put("uid", "alice").put("age", Integer.parseInt(c[2]))
                    .put("realName", Boolean.parseBoolean(c[0])).put("resumeGame", Boolean.parseBoolean(c[1])).put("other", "");
            lua("login", CUS);
            assertEquals(Arrays.toString(c), Integer.parseInt(c[3]), QUICKEntry.mAge);
        }
        // A result holding only the uid sets mAge to -100; over the five logins Lua gets four
        // callbacks.
        Extend.realNameResult = new JSONObject("{\"uid\":\"alice\"}");
        lua("login", CUS);
        assertEquals(-100, QUICKEntry.mAge);
        assertEquals(4, toLua("onLoginCallback").size());
    }

    @Test
    public void rolesOfTheLoggedInUserReachQuickSdk() throws Exception {
        launch();
        lua("uploadUserInfoByApp", "{\"actionType\":\"login\",\"roleId\":\"r0\"}");
        lua("login", CUS);
        lua("uploadUserInfoByApp", "{\"actionType\":\"create\",\"roleId\":\"r1\",\"roleName\":\"hero\"}");
        lua("uploadUserInfoByApp", "{\"actionType\":\"levelUp\",\"roleId\":\"r1\",\"roleLevel\":\"2\"}");
        lua("uploadUserInfoByApp", "{\"actionType\":\"exitServer\",\"roleId\":\"r1\"}");
        lua("uploadUserInfoByApp", "{\"actionType\":\"login\",\"roleId\":\"r9\",\"accountId\":\"other\"}");
        // Five role reports give three setGameRoleInfo events, and none of them names r9, whose
        // accountId is not the logged-in user.
        long reports = QuickSDK.events.stream().filter(e -> e.startsWith("setGameRoleInfo")).count();
        assertEquals(3, reports);
        assertTrue(QuickSDK.events.stream().anyMatch(e -> e.contains("gameRoleID=r1") && e.contains("gameUserLevel=2")));
        assertFalse(QuickSDK.events.toString().contains("r9"));
    }

    @Test
    public void quitGoesThroughQuickSdkOrTheGame() throws Exception {
        launch();
        lua("quitGame3rd", "{}");
        assertEquals(1, toLua("onExitConfirm").size());
        // Without the SDK exit dialog in this state, exitGame returns 0, getAge returns -1 and
        // locPay returns "200008".
        assertEquals(0, QUICKEntry.exitGame(activity, QUICKEntry.mExitCallback));
        assertEquals(-1, QUICKEntry.getAge(activity));
        assertEquals("200008", QUICKEntry.locPay(activity, null, "o", "p", "1", "", ""));

        QuickSDK.showExitDialog = true;
        // With the SDK exit dialog, quitting goes through QuickSDK exit and ends the process;
        // ExitTrap turns that exit into the SecurityException seen here and records status 0.
        assertThrows(SecurityException.class, () -> lua("quitGame3rd", "{}"));
        assertEquals(1, sdkEvents("exit"));
        assertEquals(Integer.valueOf(0), ExitTrap.exitStatus);
        assertEquals(1, toLua("exitGame").size());
        assertTrue(activity.isFinishing());
        assertEquals(null, AppUtil.serverUrl);

        // ExitTrap is installed again before each further exit expected below.
        ExitTrap.install();
        assertThrows(SecurityException.class, () -> {
            QUICKEntry.onSdkExitConfirm(activity);
            settle();
        });
        ExitTrap.install();
        assertThrows(SecurityException.class, () -> QUICKEntry.killApp(activity));
        assertThrows(SecurityException.class, () -> lua("quitGame", "{}"));
        // Across these exits, exitGame reaches Lua three times in all.
        assertEquals(3, toLua("exitGame").size());
    }

    @Test
    public void lifecycleStepsReachQuickSdkAndStopWithoutFocusTellsLua() throws Exception {
        launch();
        // Stopping while the window has focus sends no onStop; stopping after focus is lost sends
        // one.
        controller.windowFocusChanged(true).pause().stop();
        assertTrue(toLua("onStop").isEmpty());
        controller.restart().start().resume().windowFocusChanged(false).pause().stop();
        assertEquals(1, toLua("onStop").size());
        controller.newIntent(new android.content.Intent());
        activity.onActivityResult(5, 1, null);
        controller.destroy();
        // Each forwarded lifecycle step must appear among the SDK events, including the
        // activity-result codes 5 and 1 passed above.
        for (String step : new String[]{"onPause", "onStop", "onRestart", "onNewIntent", "onActivityResult 5 1", "onDestroy"}) {
            assertTrue(step, QuickSDK.events.contains(step));
        }
        assertEquals(3, sdkEvents("onStart"));
    }
}
