/*
 * Checks whether any installed activity can open a deeplink URL, so a caller can tell before
 * jumping whether the target app is present.
 */
package com.elvenor.advlib.__remote__.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class ICliUtils {

    public static class APKUtils {

        public static boolean checkDeeplinkSanity(Context context, String dpUrl) {
            // Null or empty URLs give false; with flags 0 the query also counts activities that
            // lack CATEGORY_DEFAULT.
            if (TextUtils.isEmpty(dpUrl)) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dpUrl));
            return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        }
    }
}
