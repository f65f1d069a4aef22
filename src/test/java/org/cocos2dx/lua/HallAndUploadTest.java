/*
 * Covers what happens after login. enterHall saves the user and login type and sends entry and
 * retention reports. upload numbers its reports with a counter that is saved between runs, and a
 * post to a server that never answers has to give up. The file also covers the consent step that
 * starts QuickSDK init, the restart and settings intents, how storage-permission results are
 * reported, and how RetentionStats counts days and reports the first login of a day. Reports are
 * read back from the pt.jsp requests the server recorded, and from the report_params and config
 * preferences.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.brivador.AppUtil;
import com.brivador.HttpUtil;
import com.brivador.RetentionStats;
import com.brivador.ServerConfig;
import com.quicksdk.QuickSDK;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HallAndUploadTest extends AppTestBase {

    private static String daysAgo(int days) {
        // The millisecond count is worked out in long, so 3 days gives 259200000 ms without
        // overflow; the result is in yyyyMMdd, the form these tests store as dates.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    private String reportParam(String key) {
        // report_params is a separate preferences file that holds the fields attached to reports,
        // such as guserid and userAgree.
        return app().getSharedPreferences("report_params", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void enterHallSetsTheHallStateAndUploadsTheEntry() throws Exception {
        // A nonzero error count is set before launch so that the test can see enterHall put it
        // back to "0".
        setPref("LastSessionErrCnt", "1");
        launch();
        lua("enterHall", "{\"userid\":\"u1\",\"cpid\":\"quick\"}");
        assertEquals("u1", reportParam("guserid"));
        assertEquals("u1", pref("pr3"));
        assertEquals("quick", pref("LastLoginType"));
        assertEquals("0", pref("LastSessionErrCnt"));
        // With no first-entry day saved, the entry report's dt is today, and no d2retain report is
        // due on the first day.
        assertEquals(AppUtil.getDateString(), uploads("T0_ENTER_HALL").get(0).getString("dt"));
        assertTrue(uploads("game_d2retain").isEmpty());
    }

    @Test
    public void d2retainIsUploadedOnceFromTheNextDayOn() throws Exception {
        // Records the first hall entry as yesterday, which makes the d2retain report due.
        setPref("FIRST_ENTER_HALL_FLAG", daysAgo(1));
        launch();
        lua("enterHall", "{\"userid\":\"u1\",\"cpid\":\"quick\"}");
        lua("enterHall", "{\"userid\":\"u1\",\"cpid\":\"quick\"}");
        // Two entries produce one d2retain upload, and afterwards d2retain_dt holds today's date.
        assertEquals(1, uploads("game_d2retain").size());
        assertEquals(AppUtil.getDateString(), pref("d2retain_dt"));
        // The second entry's report still carries the saved first-entry day, yesterday, rather
        // than today.
        assertEquals(daysAgo(1), uploads("T0_ENTER_HALL").get(1).getString("dt"));
    }

    @Test
    public void uploadIdxKeepsRisingAcrossRestarts() throws Exception {
        // Starting from a saved 5, T1 gets 6, the non-JSON call still uses up 7, and T2 gets 8,
        // which is saved back.
        setPref("upload_idx_key", "5");
        launch();
        lua("upload", "{\"tag\":\"T1\",\"url\":\"a/b\"}");
        lua("upload", "not json");
        lua("upload", "{\"tag\":\"T2\"}");
        assertEquals("6", uploads("T1").get(0).getString("idx"));
        assertEquals("a/b", uploads("T1").get(0).getString("url"));
        assertEquals("8", uploads("T2").get(0).getString("idx"));
        assertEquals("8", pref("upload_idx_key"));
    }

    @Test
    public void aPostToAServerThatNeverAnswersGivesUpAtItsTimeout() throws Exception {
        // The socket listens but never accepts, so the connection waits in the backlog and no
        // reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/g/sg/pt.jsp";
            // The post runs on its own daemon thread so that a hang cannot keep the test or the
            // JVM waiting; the final argument, 500, is the timeout that it has to give up at.
            FutureTask<byte[]> post = new FutureTask<>(() -> HttpUtil.request(url, 1, "wcmd=51".getBytes(), 1, 500));
            Thread thread = new Thread(post);
            thread.setDaemon(true);
            thread.start();
            // A null result shows that the request gave up; had it hung, get would throw
            // TimeoutException after 10 s.
            assertNull(post.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void setSdkEnvPutsEveryKeyButCmdIntoLaterReports() throws Exception {
        launch();
        // The call includes its own cmd key to show that this key is not copied into the saved
        // report fields.
        lua("setSdkEnv", "{\"cmd\":\"setSdkEnv\",\"lang\":\"zh\",\"ver\":3}");
        lua("upload", "{\"tag\":\"T1\"}");
        // The first pt.jsp request is the T1 upload, which carries lang and ver as form fields;
        // the number 3 arrives as the string "3".
        Map<String, String> report = received("/g/sg/pt.jsp").get(0);
        assertEquals("zh", report.get("lang"));
        assertEquals("3", report.get("ver"));
        assertFalse(report.containsKey("cmd"));
    }

    @Test
    public void consentInitialisesQuickSdkOnlyWhenAgreed() throws Exception {
        launch();
        // A refusal is uploaded with userAgree "0" but must not start QuickSDK init.
        lua("updateFinished", "{\"isAgree\":0}");
        assertFalse(QuickSDK.events.contains("init standin-product"));
        assertEquals("0", uploads("updateFinished").get(0).getString("userAgree"));

        // Agreeing starts init and saves userAgree "1" into the report fields.
        lua("updateFinished", "{\"isAgree\":1}");
        assertTrue(QuickSDK.events.contains("init standin-product"));
        assertEquals("1", reportParam("userAgree"));

        // userAgree sends its own report and starts init again, so init is seen twice in all.
        lua("userAgree", "{}");
        assertEquals(1, uploads("userAgree").size());
        assertEquals(2, QuickSDK.events.stream().filter("init standin-product"::equals).count());
    }

    @Test
    public void restartAndSettingsSendTheirIntents() throws Exception {
        launch();
        lua("restartPkg", "{}");
        Intent relaunch = nextStarted();
        // restartPkg starts AppActivity again with CLEAR_TOP and finishes the current instance.
        assertEquals(AppActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());

        lua("openSettings", "{}");
        Intent settings = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getData().toString());
    }

    @Test
    public void storagePermissionResultIsReportedFirstThenWhileNotRegistered() throws Exception {
        launch();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A granted result on SDK_PERMISSION_REQUEST_CODE asks Lua to reload the account list,
        // uploads msg "1" and passes the result on to QuickSDK.
        activity.onRequestPermissionsResult(AppActivity.SDK_PERMISSION_REQUEST_CODE, storage, new int[]{0});
        settle();
        assertEquals(1, toLua("needReloadAccountList").size());
        assertEquals("1", uploads("T0_STORAGE_RSP").get(0).getString("msg"));
        assertTrue(QuickSDK.events.contains("onRequestPermissionsResult 30000"));

        // A denial on the write-storage code is uploaded as msg "0" but does not ask Lua to reload
        // a second time.
        activity.onRequestPermissionsResult(AppActivity.SDK_PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE, storage, new int[]{-1});
        settle();
        assertEquals(1, toLua("needReloadAccountList").size());
        assertEquals("0", uploads("T0_STORAGE_RSP").get(1).getString("msg"));

        // Once reg_status is "1", neither the SDK code nor an unrelated code 1 uploads a result,
        // so the count stays at 2.
        setPref("reg_status", "1");
        activity.onRequestPermissionsResult(AppActivity.SDK_PERMISSION_REQUEST_CODE, storage, new int[]{0});
        activity.onRequestPermissionsResult(1, storage, new int[]{0});
        settle();
        assertEquals(2, uploads("T0_STORAGE_RSP").size());
    }

    @Test
    public void retentionStatsCountDaysAndReportTheFirstLoginOfADay() throws Exception {
        launch();
        RetentionStats.updateLoginDate(app());
        // updateLoginDate saves today as the registration date, which is read back in yyyy-MM-dd
        // form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), RetentionStats.getRegDate(app()));
        // A registration date three days back gives 3 retention days.
        setPref("regDt", daysAgo(3));
        assertEquals(3, RetentionStats.getRetentionDays(app()));

        // Neither this call nor the one made under statFlag 1 posts anything, as the empty request
        // list below shows.
        RetentionStats.shouldRecordLogin(app());
        setPref("lastLoginDt", daysAgo(1));
        ServerConfig.getInstance().statFlag = 1;
        RetentionStats.setRetentionFlag(app(), "1");
        RetentionStats.shouldRecordLogin(app());
        settle();
        assertTrue(received("/g/sg/pt.jsp").isEmpty());

        // With statFlag 0, the first call posts a single report 102 and sets lastLoginDt to today,
        // so the second call posts nothing.
        ServerConfig.getInstance().statFlag = 0;
        RetentionStats.shouldRecordLogin(app());
        RetentionStats.shouldRecordLogin(app());
        settle();
        assertEquals(1, received("/g/sg/pt.jsp").size());
        assertEquals("102", received("/g/sg/pt.jsp").get(0).get("wcmd"));
        assertEquals(AppUtil.getDateString(), pref("lastLoginDt"));
    }
}
