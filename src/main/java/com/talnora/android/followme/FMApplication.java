/*
 * Sets up the application: the shared ImageLoader gets its default configuration in onCreate,
 * before any activity starts, and handleSilentException sends handled errors to the log.
 */
package com.talnora.android.followme;

import android.app.Application;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class FMApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    // Logs an error that the app carries on after.
    public static void handleSilentException(Exception e) {
        Log.e("FMApplication", "Handled exception", e);
    }
}
