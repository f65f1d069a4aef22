/*
 * Robolectric driver that starts a GameServer, points ChannelConfig at it, installs ExitTrap,
 * launches AppActivity and then replays a script line by line. Each line is either an @ host
 * action, applied to the activity controller or the top dialog, or a Lua command passed to
 * FuncFromNative.callAsync. After each line, settle runs the main looper until things are quiet,
 * and report prints new toasts, dialogs and started activities. The run ends when the script ends
 * or the app calls System.exit.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brivador.ChannelConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.FuncFromNative;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app under Robolectric against the game-server stand-in and plays the
 * Lua side from the file named by -Dstart.input. Each line is a Lua call "cmd {json}" or a host
 * action "@name args" (see README). Everything that reaches Lua is printed by the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    private GameServer server;
    private ActivityController<AppActivity> controller;
    /**
     * Counts of toasts and dialogs already printed, so report prints only what is new.
     */
    private int toastsShown = 0;
    private int dialogsShown = 0;

    @Test
    public void run() throws Exception {
        String updates = System.getProperty("start.updates", "");
        // An empty start.updates property gives the server no update directory.
        server = new GameServer(updates.isEmpty() ? null : new File(updates));
        // Set before the activity is built, so AppUtil.init, which derives serverUrl from secretA,
        // targets this server.
        ChannelConfig.secretA = server.baseUrl();
        ChannelConfig.encodedNames[0] = server.baseUrl();
        // Installed before launch because the app may call System.exit at any point; ExitTrap
        // turns that call into a SecurityException and records the status.
        ExitTrap.install();
        try {
            System.out.println("HOST: launch");
            controller = Robolectric.buildActivity(AppActivity.class).setup();
            // Registers Lua function id 1 as the bridge's callback.
            FuncFromNative.setCallback(1);
            settle(server);
            report();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("start.input")))) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    step(line);
                    settle(server);
                } catch (SecurityException e) {
                    if (ExitTrap.exitStatus == null) {
                        throw e;
                    }
                }
                // report runs before the exit check, so the screen changes just before an exit are
                // still printed.
                report();
                if (ExitTrap.exitStatus != null) {
                    System.out.println("HOST: the app exited (status " + ExitTrap.exitStatus + "); run ends");
                    return;
                }
            }
        } finally {
            // Runs on every path, including rethrown errors, so the JVM can exit again afterwards.
            ExitTrap.uninstall();
            server.stop();
        }
    }

    private void step(String line) {
        // Splits only at the first run of whitespace, so the JSON keeps its spaces: for echo {"a":
        // 1} the command is echo and the argument is {"a": 1}.
        String[] parts = line.split("\\s+", 2);
        // {files} in the argument becomes the files directory path from getHotupDir, which already
        // ends with a slash.
        String arg = parts.length > 1 ? parts[1].replace("{files}", FuncFromNative.getHotupDir()) : "";
        AppActivity activity = controller.get();
        switch (parts[0]) {
            case "@click":
                click(arg);
                break;
            case "@wait":
                // Advances the main looper clock by the given milliseconds and runs whatever
                // becomes due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "@pause":
                controller.pause();
                break;
            case "@resume":
                controller.resume();
                break;
            case "@start":
                controller.start();
                break;
            case "@stop":
                controller.stop();
                break;
            case "@restart":
                controller.restart();
                break;
            case "@destroy":
                controller.destroy();
                break;
            case "@newIntent":
                controller.newIntent(new Intent());
                break;
            case "@focus":
                controller.windowFocusChanged(Boolean.parseBoolean(arg));
                break;
            case "@result":
                // Request code 1, the parsed result code and no data.
                activity.onActivityResult(1, Integer.parseInt(arg), null);
                break;
            case "@permission":
                activity.onRequestPermissionsResult(AppActivity.SDK_PERMISSION_REQUEST_CODE,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{"granted".equals(arg) ? 0 : -1});
                break;
            default:
                // Anything that is not a host action is a Lua command; a missing argument is sent
                // as {}.
                FuncFromNative.callAsync(parts[0], arg.isEmpty() ? "{}" : arg);
        }
    }

    /** Presses the view of that id name in the dialog on top (app ids first, then android's). */
    public static void click(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Application app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when the app has no id of that name, which switches the lookup
        // to the android package.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = dialog == null ? null : dialog.findViewById(id != 0 ? id : app.getResources().getIdentifier(idName, "id", "android"));
        // A missing dialog or a hidden view is reported instead of clicked.
        if (view == null || !view.isShown()) {
            System.out.println("HOST: no visible " + idName + " to press");
            return;
        }
        view.performClick();
    }

    /**
     * Runs the main looper until it, the server and the app's background threads (HTTP requests,
     * hot update: plain "Thread-N") have been quiet for a while.
     */
    public static void settle(GameServer server) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Needs three quiet rounds in a row, any busy round resets the count, and it gives up
        // after 1000 rounds. With nothing pending, it returns after three rounds of about 20 ms
        // each.
        for (int quiet = 0, rounds = 0; quiet < 3 && rounds < 1000; rounds++) {
            looper.idle();
            Thread.sleep(20);
            // Threads named like Thread-7 are the app's unnamed background threads, so while any
            // of them is alive the round counts as busy.
            boolean threads = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("Thread-\\d+"));
            quiet = looper.isIdle() && server.isQuiet(50) && !threads ? quiet + 1 : 0;
        }
    }

    /** Prints what the screen and the host got since the last line. */
    private void report() {
        // Prints only the latest toast text, even if several toasts appeared since the last
        // report.
        if (ShadowToast.shownToastCount() != toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("SCREEN: toast " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks the dialogs shown since the last report; a dialog that has already closed is still
        // listed, marked as shown and closed.
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            Dialog dialog = dialogs.get(dialogsShown);
            System.out.println("SCREEN: dialog " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing" : " shown and closed"));
        }
        Intent intent;
        // Drains every activity start the app made, such as the view intent from AppUtil.openUrl.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("HOST: activity started " + intent + (intent.getData() == null ? "" : " data " + intent.getData()));
        }
    }
}
