package com.quicksdk.notifier;

/** Stand-in for the QuickSDK notifier of the same name. */
public interface ExitNotifier {
    void onSuccess();
    void onFailed(String message, String trace);
}
