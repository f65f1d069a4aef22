package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

/**
 * Stand-in for QuickSDK's payment: no money can be taken here, so every order answers unpaid
 * unless a test's own call has set {@link #paid}.
 */
public class Payment {

    public static boolean paid = false;

    private static final Payment instance = new Payment();

    public static Payment getInstance() {
        return instance;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        QuickSDK.record("pay " + orderInfo + " " + roleInfo);
        QuickSDK sdk = QuickSDK.getInstance();
        String cpOrderID = orderInfo.getCpOrderID();
        if (paid) {
            QuickSDK.post(() -> sdk.payNotifier.onSuccess("sdk-" + cpOrderID, cpOrderID, orderInfo.getExtrasParams()));
        } else {
            QuickSDK.post(() -> sdk.payNotifier.onFailed(cpOrderID, "unpaid", ""));
        }
    }
}
