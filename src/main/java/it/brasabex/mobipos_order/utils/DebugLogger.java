/*
 * Implements the utility library's log interface by writing to the Android log only while
 * Parameters.DEBUG_MODE is true; otherwise every call does nothing. getInstance returns a new
 * stateless object each time.
 */
package it.brasabex.mobipos_order.utils;

import android.util.Log;

import it.brasabex.utilslibrary.interfaces.LogDebug;

import java.util.Arrays;

public class DebugLogger implements LogDebug {
    
    public static DebugLogger getInstance() {
        return new DebugLogger();
    }
    
    @Override
    public void write(String className, String message) {
        if (isDebug()) {
            Log.v(className, message);
        }
    }
    
    @Override
    public void writeException(Exception exception) {
        if (isDebug()) {
            // The message and the whole stack-trace array go into one log entry, followed by the
            // standard stack print.
            Log.e("Exception", exception.getMessage() + " - " + Arrays.toString(exception.getStackTrace()));
            exception.printStackTrace();
        }
    }
    
    @Override
    public boolean isDebug() {
        return Parameters.DEBUG_MODE;
    }
}
