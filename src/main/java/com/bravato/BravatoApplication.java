package com.bravato;

import android.app.Application;
import android.content.Context;

import com.PreferenceHelper;

/**
 * The app's Application: initialises PreferenceHelper and keeps the application context for the
 * parts that have no screen of their own.
 */
public class BravatoApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        PreferenceHelper.init(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
