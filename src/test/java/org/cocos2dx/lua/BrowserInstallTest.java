/*
 * Checks two commands that Lua sends to the activity. openBrowser shows the in-app WebViewDialog
 * for type "0" and fires an ACTION_VIEW intent for type "1". install widens the permissions on a
 * downloaded APK, hands it to the package installer through a content URI, and then exits; a path
 * with no file behind it only logs.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.brivador.AppUtil;
import com.brivador.entry.ui.WebViewDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.ExitTrap;
import standin.StartRun;

public class BrowserInstallTest extends AppTestBase {

    @Test
    public void typeZeroOpensTheInAppBrowserAndOthersTheSystemOne() throws Exception {
        launch();
        // Type "0" must open the WebViewDialog and load the given URL into its webview.
        lua("openBrowser", "{\"url\":\"https://example.com/notice\",\"type\":\"0\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebViewDialog && dialog.isShowing());
        WebView webView = dialog.findViewById(app().getResources().getIdentifier("webview", "id", app().getPackageName()));
        assertEquals("https://example.com/notice", shadowOf(webView).getLastLoadedUrl());
        // StartRun.click presses the view with id btnclose, which must dismiss the dialog.
        StartRun.click("btnclose");
        assertFalse(dialog.isShowing());

        // The same URL with type "1" goes to the system browser as an ACTION_VIEW intent instead.
        lua("openBrowser", "{\"url\":\"https://example.com/notice\",\"type\":\"1\"}");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/notice", view.getDataString());
    }

    @Test
    public void installHandsTheApkToTheInstallerThenExits() throws Exception {
        launch();
        File apk = new File(app().getFilesDir(), "up/game.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});
        lua("install", "{\"path\":\"" + apk.getAbsolutePath() + "\"}");
        // Before the installer starts, install adds others-read to the file and others-execute to
        // its folder.
        assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertTrue(Files.getPosixFilePermissions(apk.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_EXECUTE));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is exposed through the app's FileProvider authority, and the path after files/
        // repeats its place under getFilesDir().
        assertEquals("content://org.cocos2dx.lua.gmosdk.fileprovider/files/up/game.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // After the hand-off the app clears its server URL and exits with status 0, which ExitTrap
        // records.
        assertNull(AppUtil.serverUrl);
        assertEquals(Integer.valueOf(0), ExitTrap.exitStatus);
    }

    @Test
    public void aMissingApkOnlyLogs() throws Exception {
        launch();
        // With no file at the path, no intent is started, the process does not exit and the
        // activity keeps running.
        lua("install", "{\"path\":\"" + new File(app().getFilesDir(), "none.apk").getAbsolutePath() + "\"}");
        assertNull(nextStarted());
        assertNull(ExitTrap.exitStatus);
        assertFalse(activity.isFinishing());
    }
}
