/*
 * Sends error messages, with or without a stack trace, to the Android log under the tag
 * "pblCamera".
 */
package velrovia.pebble.pblcamera;

import android.util.Log;

/**
 * Logging for pblCamera.
 */
public class AppLog {

    public static void error(String msg){ Log.e("pblCamera",msg); }

    public static void error(String msg, Throwable e){ Log.e("pblCamera",msg,e); }

    /**
     * Discards its message, so debug calls write nothing to the log.
     */
    public static void debug(String msg){
    }
}
