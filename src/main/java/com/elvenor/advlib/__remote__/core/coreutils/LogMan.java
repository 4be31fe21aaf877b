/*
 * Sends error messages to Android's Log.e under the caller's tag.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.util.Log;

public class LogMan {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
