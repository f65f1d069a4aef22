/*
 * Covers start-up. It checks that the application and activity hooks reach QuickSDK, that a single
 * update check runs, and that the saved login session is restored. It also covers OAID change
 * reports, the clean-up of outdated hot-update files, and which Application callbacks are
 * forwarded to QuickSDK.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.brivador.AppUtil;
import com.quicksdk.QuickSDK;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchSetsUpTheAppAndTheBridgeAnswersLua() throws Exception {
        launch();
        assertTrue(QuickSDK.events.containsAll(java.util.Arrays.asList(
                "application attachBaseContext", "application setupPay", "application preload", "onCreate", "onStart", "onResume")));
        assertEquals(1, received("/m/f/chk.jsp").size());
        // The report address is the server base URL with /g/sg/pt.jsp appended.
        assertEquals(server.baseUrl() + "/g/sg/pt.jsp", AppUtil.serverUrl);

        // Without the SDK exit dialog, quitGame3rd asks Lua to confirm the exit.
        lua("quitGame3rd", "{}");
        assertEquals(1, toLua("onExitConfirm").size());
    }

    @Test
    public void launchRestoresTheSavedLoginState() throws Exception {
        String record = new JSONObject().put("cpid", "quick").put("userid", "7").put("token", "t").toString();
        // The record is stored in encoded form, and launch decodes it back into
        // mLastSessionRecord.
        setPref("LastSessionRecord", AppUtil.encode(record));
        setPref("LastLoginType", "quick");
        setPref("LastSessionErrCnt", "1");
        launch();
        assertEquals(record, activity.mLastSessionRecord);
        assertEquals("quick", activity.mLastLoginCpid);
        // The error count is saved as text and read back as an int.
        assertEquals(1, activity.mLastSessionErrCnt);

        // Text that does not decode falls back to an empty JSON object instead of failing.
        setPref("LastSessionRecord", "not an encoded record");
        activity.getLastSessionRecord();
        assertEquals("{}", activity.mLastSessionRecord);
    }

    @Test
    public void oaidIsStoredAndUploadedOnlyWhenItChanges() throws Exception {
        System.setProperty("oaid", "OAID-A");
        launch();
        // The first call saves OAID-A and uploads it with an empty old value; the repeat sees no
        // change and sends nothing; OAID-B then sends a second upload from A to B.
        activity.getOAID();
        activity.getOAID();
        System.setProperty("oaid", "OAID-B");
        activity.getOAID();
        settle();
        assertEquals(2, uploads("change_oaid").size());
        assertEquals("", uploads("change_oaid").get(0).getString("old"));
        assertEquals("OAID-A", uploads("change_oaid").get(1).getString("old"));
        assertEquals("OAID-B", uploads("change_oaid").get(1).getString("new"));
        assertEquals("OAID-B", pref("oaid"));
    }

    @Test
    public void clearOldHotupKeepsUpdatesOnlyWhenTheirBinVerIsNotOlder() throws Exception {
        launch();
        File update = new File(FuncFromNative.getHotupDir(), "update");
        File script = new File(update, "src/main.lua");
        // Each case is {bin_ver content, expected outcome}: no bin_ver, or 99, deletes the update,
        // while 100 keeps it.
        String[][] cases = {{null, "deleted"}, {"99", "deleted"}, {"100", "kept"}};
        for (String[] c : cases) {
            script.getParentFile().mkdirs();
            Files.write(script.toPath(), "x".getBytes());
            File binVer = new File(update, "bin_ver");
            // The previous case's bin_ver is removed first, so the null case really has none.
            binVer.delete();
            if (c[0] != null) {
                Files.write(binVer.toPath(), c[0].getBytes());
            }
            activity.clearOldHotup(app());
            // The case's bin_ver content is used as the failure message, so a failing null case
            // reports null.
            assertEquals(c[0], c[1], script.exists() ? "kept" : "deleted");
        }
        // The down folder still exists, or is made, after the clean-up.
        assertTrue(new File(FuncFromNative.getHotupDir(), "down").isDirectory());
    }

    @Test
    public void applicationHooksReachQuickSdk() throws Exception {
        launch();
        app().onConfigurationChanged(new Configuration());
        app().onTrimMemory(10);
        app().onLowMemory();
        app().onTerminate();
        assertTrue(QuickSDK.events.contains("application onConfigurationChanged"));
        assertTrue(QuickSDK.events.contains("application onAppCreate"));
        // No event containing Memory is recorded, so the trim and low-memory calls are not
        // forwarded to QuickSDK.
        assertFalse(QuickSDK.events.toString().contains("Memory"));
    }
}
