package com.quicksdk.notifier;

/** Stand-in for the QuickSDK notifier of the same name. */
public interface InitNotifier {
    void onSuccess();
    void onFailed(String message, String trace);
}
