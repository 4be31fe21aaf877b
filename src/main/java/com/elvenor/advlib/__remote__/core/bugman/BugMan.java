package com.elvenor.advlib.__remote__.core.bugman;

import android.util.Log;

import com.elvenor.advlib.__remote__.core.coreutils.LogMan;

public class BugMan {

    // No exception server is known, so reports are logged.
    public static void asyncReportException(Class<?> clazz, String tag, String msg, Throwable throwable) {
        LogMan.e(tag, clazz.getName() + ": " + msg + "\n" + Log.getStackTraceString(throwable));
    }
}
