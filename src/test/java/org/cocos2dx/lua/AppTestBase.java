/*
 * Runs the app under Robolectric against a local GameServer, whose base URL replaces the
 * configured server addresses, and gives subclasses helpers to drive and inspect it. A test calls
 * launch, then sends commands as Lua would through lua. Each of these ends in settle, so server
 * round trips have finished before the test asserts. The read helpers look at three places: the
 * JSON strings collected in Cocos2dxLuaJavaBridge.received, the requests the server recorded, and
 * the app's saved preferences. The app keeps its state in statics and system properties, so reset
 * clears each of them one by one after every test.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.inf.ref.quick.QUICKEntry;
import com.brivador.AppConfig;
import com.brivador.ChannelConfig;
import com.brivador.LoginUi;
import com.brivador.QuickSdkAdapter;
import com.brivador.RegStatus;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ExitTrap;
import standin.GameServer;
import standin.StartRun;

/**
 * Launches the app as the start does, against a fresh game-server stand-in, and puts back the
 * process-wide state (singletons, stand-in settings) that one launch leaves for the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new server is made before every test, so a test's request lists hold only its own traffic.
     */
    protected GameServer server;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startServer() throws Exception {
        // updateDir is called here, before any launch, so an override must already be usable while
        // @Before runs.
        server = new GameServer(updateDir());
        // Both address settings are overwritten with the local base URL so that the app's HTTP
        // calls land on this server; LoginTest points encodedNames[0] elsewhere when it needs a
        // request to fail.
        ChannelConfig.secretA = server.baseUrl();
        ChannelConfig.encodedNames[0] = server.baseUrl();
        // This is the account that SDK login runs under, which is why the tests expect a "login
        // alice" event; tests that clear it see the login fail.
        System.setProperty("quick.account", "alice");
        ExitTrap.install();
    }

    /** The folder of hot-update files that the server offers; none by default. */
    protected File updateDir() {
        return null;
    }

    @After
    public void reset() throws Exception {
        // Settles first so that work still in flight finishes against the running server before
        // the server is stopped.
        settle();
        ExitTrap.uninstall();
        server.stop();
        for (String p : new String[]{"quick.account", "quick.token", "oaid"}) {
            System.clearProperty(p);
        }
        AppConfig.appContext = null;
        AppConfig.instance = null;
        setStatic(LoginUi.class, "instance", null);
        setStatic(QuickSdkAdapter.class, "instance", null);
        setStatic(RegStatus.class, "instance", null);
        // mHotupStarted is set by reflection, like the three singletons above, so that the next
        // launch runs the hot-update check again; HotUpdateTest's relaunch clears it the same way.
        setStatic(FuncFromNative.class, "mHotupStarted", false);
        FuncFromNative.mCallbackId = 0;
        QUICKEntry.mUserid = null;
        QUICKEntry.mAge = -1;
        QUICKEntry.mLoginType = QUICKEntry.LOGIN_TYPE_INIT;
        // These SDK classes record events and hold scripted results that tests set, so each is
        // emptied or put back to its default.
        QuickSDK.events.clear();
        QuickSDK.showExitDialog = false;
        Payment.paid = false;
        Extend.realNameResult = null;
        Cocos2dxLuaJavaBridge.received.clear();
    }

    protected AppActivity launch() throws Exception {
        // setup() drives the activity through create, start and resume, so the launch-time
        // lifecycle events are already recorded when it returns.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Registers callback id 1 as Lua would, then settles so that the work and server calls set
        // off by the launch are finished.
        FuncFromNative.setCallback(1);
        settle();
        return activity;
    }

    protected void lua(String cmd, String args) throws Exception {
        // Uses the same asynchronous entry point that Lua code calls, then waits for that work and
        // any server round trip it starts.
        FuncFromNative.callAsync(cmd, args);
        settle();
    }

    protected void settle() throws Exception {
        StartRun.settle(server);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What reached Lua with that cmd, in order. */
    protected List<JSONObject> toLua(String cmd) throws Exception {
        // Every received string is parsed as JSON, so a non-JSON entry throws here; an entry with
        // no cmd gives "" and matches no non-empty cmd.
        List<JSONObject> got = new ArrayList<>();
        for (String s : Cocos2dxLuaJavaBridge.received) {
            JSONObject json = new JSONObject(s);
            if (cmd.equals(json.optString("cmd"))) {
                got.add(json);
            }
        }
        return got;
    }

    /** The cmds that reached Lua, in order. */
    protected List<String> luaCmds() throws Exception {
        List<String> cmds = new ArrayList<>();
        for (String s : Cocos2dxLuaJavaBridge.received) {
            cmds.add(new JSONObject(s).optString("cmd"));
        }
        return cmds;
    }

    /** Requests that the server got on a path. */
    protected List<Map<String, String>> received(String path) {
        List<Map<String, String>> got = new ArrayList<>();
        // Locks the server's list while scanning it, because requests are recorded from the
        // server's side while the app may still be talking to it.
        synchronized (server.requests) {
            for (Map<String, String> r : server.requests) {
                if (path.equals(r.get("path"))) {
                    got.add(r);
                }
            }
        }
        return got;
    }

    /** Uploads (report 51) that the server got with that tag, as their content. */
    protected List<JSONObject> uploads(String tag) throws Exception {
        List<JSONObject> got = new ArrayList<>();
        for (Map<String, String> r : received("/g/sg/pt.jsp")) {
            // Keeps only report 51 posts whose content is a JSON object, so other pt.jsp requests
            // such as report 102 are skipped before the tag is compared.
            if ("51".equals(r.get("wcmd")) && r.get("content").startsWith("{")) {
                JSONObject content = new JSONObject(r.get("content"));
                if (tag.equals(content.optString("tag"))) {
                    got.add(content);
                }
            }
        }
        return got;
    }

    protected String pref(String key) {
        // Reads through AppConfig with a null default, so a key that was never saved gives null.
        return AppConfig.loadConfig(app(), key, null);
    }

    protected void setPref(String key, String value) {
        AppConfig.saveConfig(app(), key, value);
    }

    protected Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static Object getField(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass is not found.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A null target works because the field is static.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
