/*
 * Each method logs its call through QuickSDK.record. init and exit also post their answer to the
 * registered notifier on the main looper, so that notifier has to be set before the looper runs.
 */
package com.quicksdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * Stand-in for QuickSDK's lifecycle entry. Initialisation succeeds for any product code that is
 * set; the lifecycle and application steps are only recorded.
 */
public class Sdk {

    private static final Sdk instance = new Sdk();

    public static Sdk getInstance() {
        return instance;
    }

    public void init(Activity activity, String productCode) {
        QuickSDK.record("init " + productCode);
        QuickSDK sdk = QuickSDK.getInstance();
        QuickSDK.post(() -> {
            if (productCode == null || productCode.isEmpty()) {
                sdk.initNotifier.onFailed("no product code", "");
            } else {
                sdk.initNotifier.onSuccess();
            }
        });
    }

    public void onApplication(Application application, String step) {
        QuickSDK.record("application " + step);
    }

    public void onCreate(Activity activity) {
        QuickSDK.record("onCreate");
    }

    public void onStart(Activity activity) {
        QuickSDK.record("onStart");
    }

    public void onRestart(Activity activity) {
        QuickSDK.record("onRestart");
    }

    public void onResume(Activity activity) {
        QuickSDK.record("onResume");
    }

    public void onPause(Activity activity) {
        QuickSDK.record("onPause");
    }

    public void onStop(Activity activity) {
        QuickSDK.record("onStop");
    }

    public void onDestroy(Activity activity) {
        QuickSDK.record("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        QuickSDK.record("onNewIntent");
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        QuickSDK.record("onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        QuickSDK.record("onRequestPermissionsResult " + requestCode);
    }

    /** The channel's exit: it confirms at once, as no dialog can be shown here. */
    public void exit(Activity activity) {
        QuickSDK.record("exit");
        QuickSDK.post(() -> QuickSDK.getInstance().exitNotifier.onSuccess());
    }
}
