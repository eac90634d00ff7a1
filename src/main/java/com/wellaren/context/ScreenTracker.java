package com.wellaren.context;

import android.util.Log;

import app.core.config.Constants;

/**
 * Stand-in for the analytics service: it only logs each screen shown.
 */
public class ScreenTracker {

    public void trackScreen(Constants.Screen screen) {
        Log.i("ScreenTracker", screen.name());
    }
}
