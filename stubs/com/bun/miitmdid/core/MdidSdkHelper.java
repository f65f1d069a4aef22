package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Stand-in for the OAID SDK: there is no device id service here, so the id is the one that the
 * run names in the system property "oaid". Without it the device reports no support.
 */
public class MdidSdkHelper {

    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        String oaid = System.getProperty("oaid", "");
        if (oaid.isEmpty()) {
            listener.OnSupport(false, null);
            return -1;
        }
        listener.OnSupport(true, () -> oaid);
        return 0;
    }
}
