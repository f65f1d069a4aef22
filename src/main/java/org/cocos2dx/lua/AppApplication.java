/*
 * Application subclass that prepares AppConfig with the application context at the start of
 * onCreate, then starts QUICKEntry. Every other hook calls super first and forwards to the
 * matching QUICKEntry method.
 */
package org.cocos2dx.lua;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.android.inf.ref.quick.QUICKEntry;
import com.brivador.AppConfig;
import com.brivador.Logger;

public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logCaller();
        AppConfig.getInstance(this);
        QUICKEntry.appInit(this);
        QUICKEntry.appReg(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so QUICKEntry sees the base context before
        // AppConfig is set up here.
        QUICKEntry.attachBaseContext(this, base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        QUICKEntry.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        QUICKEntry.onTerminate(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        QUICKEntry.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        QUICKEntry.onLowMemory();
    }
}
