package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import standin.GameServer;

/**
 * Stand-in for QuickSDK's user module. Sign-in answers with the account named by the system
 * property "quick.account" and a token that the game-server stand-in can check ("quick.token"
 * replaces it); with no account named, the sign-in is cancelled.
 */
public class User {

    private static final User instance = new User();

    public static User getInstance() {
        return instance;
    }

    public void login(Activity activity) {
        String account = System.getProperty("quick.account", "");
        QuickSDK.record("login " + account);
        QuickSDK sdk = QuickSDK.getInstance();
        if (account.isEmpty()) {
            QuickSDK.post(() -> sdk.loginNotifier.onCancel());
            return;
        }
        UserInfo userInfo = new UserInfo(account, System.getProperty("quick.token", GameServer.tokenFor(account)));
        QuickSDK.post(() -> sdk.loginNotifier.onSuccess(userInfo));
    }

    public void logout(Activity activity) {
        QuickSDK.record("logout");
        QuickSDK.post(() -> QuickSDK.getInstance().logoutNotifier.onSuccess());
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreate) {
        QuickSDK.record("setGameRoleInfo " + roleInfo + " create=" + isCreate);
    }
}
