/*
 * Sends fire-and-forget GET reports to lists of tracking URLs on a shared thread pool. Each URL
 * becomes its own task, so requests run concurrently and finish in no fixed order. Each task
 * applies the same header map and reads the body to its end. Failures never reach the caller; each
 * is logged with its URL.
 */
package com.elvenor.advlib.__remote__.core.coreutils.netutils;

import com.elvenor.advlib.__remote__.core.coreutils.LogMan;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetUtils {

    /**
     * A cached pool reuses idle threads and adds new ones on demand, so a burst of URLs is not
     * queued behind a fixed thread count.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void AsyncSimpleReport(Map<String, String> header, String url) {
        // Wraps one URL in a list so both overloads share the same sending path.
        AsyncSimpleReport(header, Collections.singletonList(url));
    }

    /** Sends a GET to each URL off the calling thread; the response is read and dropped. */
    public static void AsyncSimpleReport(final Map<String, String> header, List<String> urls) {
        // A null list sends nothing; a null header map only skips setting headers.
        if (urls == null) {
            return;
        }
        for (final String url : urls) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        if (header != null) {
                            for (Map.Entry<String, String> entry : header.entrySet()) {
                                connection.setRequestProperty(entry.getKey(), entry.getValue());
                            }
                        }
                        // getInputStream sends the request; reading until -1 makes sure the whole
                        // response has been received before disconnecting.
                        try (InputStream in = connection.getInputStream()) {
                            byte[] buffer = new byte[1024];
                            while (in.read(buffer) != -1) {
                            }
                        } finally {
                            connection.disconnect();
                        }
                    } catch (Throwable t) {
                        // Catching Throwable also covers a null or malformed URL and non-2xx
                        // answers, which make getInputStream throw an IOException.
                        LogMan.e("NetUtils", "report failed: " + url + " " + t);
                    }
                }
            });
        }
    }
}
