package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Contains different logging methods that will print the message if and only if Logger::shouldLog
 * is true.
 *
 */
final class Logger {

    /**
     * Off until loadLoggingEnabled or setLoggingEnabled runs. Every log method checks it first.
     */
    private static boolean shouldLog = false;
    /**
     * Loads the logging setting from preferences.
     *
     */
    public static void loadLoggingEnabled() {

        Context context = Nextpeer.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);

        // A missing key means logging stays off.
        Logger.shouldLog = preferences.getBoolean("npShouldLog", false);
    }

    /**
     * Sets the global logging flag and stores it onto the preferences database.
     *
     * @param loggingEnabled Should enable logging.
     */
    public static void setLoggingEnabled(boolean loggingEnabled) {
        Logger.shouldLog = loggingEnabled;

        Context context = Nextpeer.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the setting is stored when this returns.
        preferences.edit().putBoolean("npShouldLog", loggingEnabled).commit();
    }

    /**
     * Only info messages are split, and a null message throws only while logging is on.
     */
    public static void logInfo(String message){
        if (Logger.shouldLog) {
            // Split long messages into chunks of 4096 characters
            if (message.length() > 4096) {
                int count = message.length()/4096;
                for (int i = 0; i <= count; i++) {
                    int max = (i+1)*4096;
                    max = max > message.length() ? message.length() : max;
                    String splitted = message.substring(i*4096, max);
                    Log.i("Nextpeer", splitted);
                }
            }
            else {
                Log.i("Nextpeer", message);
            }

        }
    }

    public static void logError(String message){
        if (Logger.shouldLog) {
            Log.e("Nextpeer", message);
        }
    }

    public static void logWarning(String message){
        if (Logger.shouldLog) {
            Log.w("Nextpeer", message);
        }
    }

    public static void logDebug(String message){
        if (Logger.shouldLog) {
            Log.d("Nextpeer", message);
        }
    }

    public static void logVerbose(String message){
        if (Logger.shouldLog) {
            Log.v("Nextpeer", message);
        }
    }
}
