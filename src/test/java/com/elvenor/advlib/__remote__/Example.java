/*
 * Walks through one deeplink ad from start to finish and prints each step. It registers
 * ActivityStack, makes the target deeplink resolvable, builds a request URL and records a click id
 * for the ad's search id. It then asks ReportDspUtils for the platform and jumps. Finally it
 * prints the intent Robolectric recorded and the reports the local ReportServer received.
 */
package com.elvenor.advlib.__remote__;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.response.NativeMaterial;
import com.elvenor.advlib.__remote__.core.proto.response.UrlStringBuilder;
import com.elvenor.advlib.__remote__.core.proto.utils.ReportDspUtils;
import com.elvenor.advlib.__remote__.core.proto.utils.ReportDspUtilsTest;
import com.elvenor.advlib.__remote__.ui.incite.ActivityStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import reportserver.ReportServer;

/** What an app does with the library, printed. Run with: mvn test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this registration ActivityStack never counts activities and always reports the
        // app as in the background.
        app.registerActivityLifecycleCallbacks(ActivityStack.getInstance());
        ReportDspUtilsTest.installTarget(app);
        ReportServer server = new ReportServer();

        // UrlStringBuilderTest expects append to drop empty values, so ext is left out and this
        // prints the base URL followed by ?posid=1001.
        String reqUrl = new UrlStringBuilder("http://mi.gdt.qq.com/gdt_mview.fcg")
                .append("posid", 1001).append("ext", "").toString();
        System.out.println("URL built: " + reqUrl);

        NativeMaterial material = new NativeMaterial();
        material.clk = Collections.singletonList("http://c.gdt.qq.com/gdt_click.fcg?id=1");
        material.dp_installed = Collections.singletonList(server.url("/installed?click=__CLICK_ID__"));
        // The __CLICK_ID__ placeholder is expected to be replaced by the recorded click id, clk42
        // here, when the report is sent.
        material.dp_clk = Collections.singletonList(server.url("/dp_clk?click=__CLICK_ID__"));
        AdsObject ad = new AdsObject("search-1", material, Collections.singletonMap("User-Agent", "example"));
        // The request URL is on the host ReportDspUtilsTest maps to ADSRC_GDT, so the qz_gdt value
        // clk42, which ends at the &, is stored under search-1.
        ReportDspUtils.fillAdClickId(reqUrl, "{\"url\":\"http://x?qz_gdt=clk42&a=1\"}", ad.getSearchID());

        // The ad's clk URL is on the ADSRC_GDT host, so the GDT constant is printed.
        System.out.println("Platform: " + ReportDspUtils.getMedia(ad));
        System.out.println("Jumped: " + ReportDspUtils.doDpJump(app, ad, "target://detail?id=7"));
        // Robolectric records started activities instead of launching them, so the jump's intent
        // can be read back here.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("Intent started: " + started + ", data " + started.getDataString());
        // Waits up to 5000 ms for two reports, dp_clk and installed with clk42, each carrying the
        // User-Agent header; they may arrive in either order, and fewer are printed on timeout.
        for (ReportServer.Request request : server.await(2, 5000)) {
            System.out.println("Stand-in received: " + request.path
                    + " (User-Agent " + request.headers.getFirst("User-Agent") + ")");
        }
        // Stopping releases the server's port.
        server.stop();
    }
}
