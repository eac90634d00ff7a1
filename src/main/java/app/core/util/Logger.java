package app.core.util;

import android.util.Log;

public class Logger {
    public static final String TAG = "Forum";

    public static void logException(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error err) {
        Log.e(TAG, String.valueOf(err.getMessage()), err);
    }
}
