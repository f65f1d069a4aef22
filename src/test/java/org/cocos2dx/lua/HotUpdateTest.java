/*
 * Tests hot updates served from a temporary folder that the GameServer offers. offer writes files
 * into that folder; launch or relaunch runs the app's update check against it; local resolves
 * paths under FuncFromNative's hot-update directory, where downloads land in down/ and accepted
 * files appear under update/. The tests check which offers are taken, how a file that fails its
 * MD5 check is retried and reported, and that an entry whose path leads out of the directory is
 * skipped.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class HotUpdateTest extends AppTestBase {

    private File offered;

    @Override
    protected File updateDir() {
        try {
            // Runs from startServer before each test, so offered exists before the first offer
            // call.
            offered = Files.createTempDirectory("offered").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return offered;
    }

    private void offer(String path, String content) throws Exception {
        File file = new File(offered, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private File local(String path) {
        return new File(FuncFromNative.getHotupDir(), path);
    }

    private void relaunch() throws Exception {
        // Clears the started flag so that the relaunched activity runs the update check again,
        // then takes the old activity through pause, stop and destroy.
        setStatic(FuncFromNative.class, "mHotupStarted", false);
        controller.pause().stop().destroy();
        launch();
    }

    @Test
    public void anOfferedUpdateIsDownloadedCheckedAndMovedIntoUpdate() throws Exception {
        offer("res/bin_ver", "101");
        offer("res/res_ver", "101");
        offer("src/main.lua", "print(1)");
        launch();
        assertEquals("print(1)", new String(Files.readAllBytes(local("update/src/main.lua").toPath())));
        assertTrue(local("down/src/main.lua").isFile());
        // update/bin_ver reads "100" rather than the offered 101, while the offered 101 is saved
        // as MANIFEST_VER.
        assertEquals("100", new String(Files.readAllBytes(local("update/bin_ver").toPath())));
        assertEquals("101", pref("MANIFEST_VER"));
        assertEquals("cnt=3", uploads("upt_ok").get(0).getString("body"));

        offer("src/main.lua", "print(2)");
        // With MANIFEST_VER now 101 the same version files are not newer, so the second launch
        // checks with the server but does not fetch the changed main.lua or send a second upt_ok.
        relaunch();
        assertEquals(2, received("/m/f/chk.jsp").size());
        assertEquals("print(1)", new String(Files.readAllBytes(local("update/src/main.lua").toPath())));
        assertEquals(1, uploads("upt_ok").size());
    }

    @Test
    public void aFileThatFailsItsMd5IsRetriedThenReportedAndPathsOutsideAreSkipped() throws Exception {
        offer("res/bin_ver", "101");
        offer("res/res_ver", "101");
        offer("src/a.lua", "a");
        // list.dat names a.lua with an MD5 that the offered file fails, and evil.lua in a folder
        // that climbs out of the hot-update directory.
        offer("list.dat", new JSONObject().put("detail", new org.json.JSONArray()
                .put("file,a.lua,src,00000000000000000000000000000000,1")
                .put("file,evil.lua,../../x,00000000000000000000000000000000,1")).toString());
        launch();
        // in the order made: each failure reported before the next try, tries alternating main and backup url
        List<String> fails = uploads("upt_fail").stream().sorted(Comparator.comparingInt(u -> u.optInt("idx")))
                .map(u -> u.optString("body")).collect(Collectors.toList());
        // Six failed tries numbered 1 to 6, then one final retry_3_times report, seven in all.
        assertEquals(7, fails.size());
        for (int n = 1; n <= 6; n++) {
            // Odd tries use the main /upd/ URL and even ones the /updb/ backup; for example, try 2
            // ends in /updb/src/a.lua.
            assertEquals("dld_md5_fail_a.lua_" + n + "_" + server.baseUrl() + (n % 2 == 1 ? "/upd/" : "/updb/") + "src/a.lua", fails.get(n - 1));
        }
        assertEquals("retry_3_times_fail_a.lua", fails.get(6));
        assertFalse(local("update/src/a.lua").exists());
        // evil.lua is not written at ../x, outside the hot-update directory.
        assertFalse(new File(FuncFromNative.getHotupDir(), "../x/evil.lua").exists());
        assertTrue(uploads("upt_ok").isEmpty());
    }

    @Test
    public void noUpdateIsTakenUnlessBothVersionsAreNewer() throws Exception {
        offer("src/main.lua", "print(1)");
        // First launch: bin_ver is newer but res_ver is not.
        offer("res/res_ver", "100");
        offer("res/bin_ver", "101");
        launch();
        // Second launch: res_ver is newer but bin_ver is not.
        offer("res/res_ver", "101");
        offer("res/bin_ver", "100");
        relaunch();
        offer("res/bin_ver", "101");
        // Third launch: both are 101, but MANIFEST_VER is already 101, so the offer does not count
        // as newer.
        setPref("MANIFEST_VER", "101");
        relaunch();
        // All three launches check with the server, yet none downloads a file or reports success.
        assertEquals(3, received("/m/f/chk.jsp").size());
        assertFalse(local("update/src/main.lua").exists());
        assertFalse(local("down/src/main.lua").exists());
        assertTrue(uploads("upt_ok").isEmpty());
    }
}
