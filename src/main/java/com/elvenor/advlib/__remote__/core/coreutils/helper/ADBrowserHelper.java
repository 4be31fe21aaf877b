/*
 * Opens an ad's deeplink in another app: a Builder collects the context, ad, fallback URL and
 * deeplink, and jump then starts a VIEW intent built from the deeplink alone.
 */
package com.elvenor.advlib.__remote__.core.coreutils.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

public class ADBrowserHelper {

    public static class Builder {

        private Context context;
        private AdsObject adsObject;
        private String url;
        private String dpUrl;

        /**
         * Must be called before jump; without it, context and dpUrl stay null and jump throws.
         */
        public Builder jumpSurfing(Context context, AdsObject adsObject, String url, String dpUrl) {
            this.context = context;
            this.adsObject = adsObject;
            this.url = url;
            this.dpUrl = dpUrl;
            return this;
        }

        public void jump() {
            // The context may be the application's, which starts activities only in a new task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dpUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Throws ActivityNotFoundException if no activity handles the deeplink;
            // ICliUtils.APKUtils.checkDeeplinkSanity can test that first.
            context.startActivity(intent);
        }
    }
}
