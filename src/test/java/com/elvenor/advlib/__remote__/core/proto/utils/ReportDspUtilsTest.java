/*
 * Checks ReportDspUtils against a local ReportServer. Each test builds ads whose report URLs point
 * at that server and triggers a jump or lookup. It then checks which paths arrive, whether an
 * activity was started, and how click ids and the background state from ActivityStack decide the
 * reports. idle drives delayed main-looper work, so the timing cases run in virtual time, while
 * the reports themselves travel over real HTTP from NetUtils threads.
 */
package com.elvenor.advlib.__remote__.core.proto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.response.NativeMaterial;
import com.elvenor.advlib.__remote__.ui.incite.ActivityStack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportDspUtilsTest {

    /**
     * Uses the target scheme that installTarget registers, so the jump resolves only in tests that
     * call it.
     */
    private static final String DP = "target://open";

    private Application app;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(ActivityStack.getInstance());
        // A fresh server per test binds an unused port, so reports from one test never reach
        // another; tearDown stops it.
        server = new ReportServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Points all four deeplink report lists at distinct server paths, three of them carrying the
     * __CLICK_ID__ placeholder. clk is a mutable list so tests can add or change entries, and the
     * X-Ad header echoes the search id so tests can confirm headers are sent.
     */
    private AdsObject ad(String searchId, String clk) {
        NativeMaterial m = new NativeMaterial();
        m.clk = new ArrayList<>(Collections.singletonList(clk));
        m.dp_installed = Collections.singletonList(server.url("/installed?id=__CLICK_ID__"));
        m.dp_uninstalled = Collections.singletonList(server.url("/uninstalled?id=__CLICK_ID__"));
        m.dp_clk = Collections.singletonList(server.url("/clk?id=__CLICK_ID__"));
        m.dp_fail_monitor = Collections.singletonList(server.url("/fail"));
        return new AdsObject(searchId, m, Collections.singletonMap("X-Ad", searchId));
    }

    /** Makes a target app whose activity handles target:// deeplinks. */
    public static void installTarget(Application app) {
        ComponentName component = new ComponentName("com.target", "com.target.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Android resolves implicit intents for startActivity only to activities that declare
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("target");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Reports come from separate pool threads in any order, so paths are sorted before comparing;
     * on timeout the list can hold fewer than count entries.
     */
    private List<String> reports(int count, long timeoutMillis) throws InterruptedException {
        List<String> paths = new ArrayList<>();
        for (ReportServer.Request request : server.await(count, timeoutMillis)) {
            paths.add(request.path);
        }
        Collections.sort(paths);
        return paths;
    }

    /**
     * Advances the main looper's clock and runs tasks that fall due, such as those queued by
     * HandlerUtil.postDelayed.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Matches the intent ADBrowserHelper.jump builds: VIEW action, the deeplink as data and
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private void assertJumped() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(DP, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void getMediaTellsPlatformFromUrl() {
        assertEquals(ReportDspUtils.ADSRC_CPC, ReportDspUtils.getMedia("http://x.aiclk.com/c"));
        assertEquals(ReportDspUtils.ADSRC_CSJ, ReportDspUtils.getMedia("http://x.toutiao.com/c"));
        assertEquals(ReportDspUtils.ADSRC_GDT, ReportDspUtils.getMedia("http://c.gdt.qq.com/c"));
        // A host that matches no platform falls back to ADSRC_CPC.
        assertEquals(ReportDspUtils.ADSRC_CPC, ReportDspUtils.getMedia("http://example.com/c"));
    }

    @Test
    public void getMediaOfAdResolvesOnceAndCachesInAdSrc() throws Exception {
        AdsObject ad = ad("cache", "http://example.com/c");
        // With clk holding an unknown host and then a GDT URL, the result is ADSRC_GDT, so the
        // lookup goes past the first entry.
        ad.getNativeMaterial().clk.add("http://c.gdt.qq.com/c");
        assertTrue(ReportDspUtils.isDspDpReport(ad));
        assertEquals(ReportDspUtils.ADSRC_GDT, ad.getNativeMaterial().ad_src);
        // Changing the URL afterwards has no effect, because the first result is kept in ad_src.
        ad.getNativeMaterial().clk.set(1, "http://x.toutiao.com/c");
        assertEquals(ReportDspUtils.ADSRC_GDT, ReportDspUtils.getMedia(ad));
        assertTrue(ReportDspUtils.isDspDpReport(ad("csj", "http://x.toutiao.com/c")));
        // Deeplink reporting applies to the GDT and CSJ platforms but not to CPC.
        assertFalse(ReportDspUtils.isDspDpReport(ad("cpc", "http://x.aiclk.com/c")));
    }

    @Test
    public void adWithoutMaterialGivesCpcAndReportsItsException() {
        ShadowLog.clear();
        // A missing material falls back to CPC, and the exception is logged once under this tag
        // through BugMan and LogMan.
        assertEquals(ReportDspUtils.ADSRC_CPC, ReportDspUtils.getMedia(new AdsObject("none", null, null)));
        assertEquals(1, ShadowLog.getLogsForTag("exp_ReportDspMsgUtils_getMedia").size());
    }

    @Test
    public void fillAdClickIdKeepsFirstNonEmptyIdOfGdtRequestsOnly() throws Exception {
        // A request URL from another platform is ignored even though its response holds qz_gdt.
        ReportDspUtils.fillAdClickId("http://x.toutiao.com/r", "qz_gdt=csj", "fill");
        // The first qz_gdt is empty and skipped, the next value ends at the quote to give abc, and
        // the later def is not used.
        ReportDspUtils.fillAdClickId("http://m.gdt.qq.com/r", "a?qz_gdt=&b=\"qz_gdt=abc\"&qz_gdt=def", "fill");
        assertEquals("abc", ReportDspUtils.DpReportGDT.searchClickMap.get("fill"));
    }

    @Test
    public void gdtUninstalledReportsClickIdAndDoesNotJump() throws Exception {
        ReportDspUtils.fillAdClickId("http://m.gdt.qq.com/r", "x?qz_gdt=id1&y=1", "gdt1");
        assertFalse(ReportDspUtils.doDpJump(app, ad("gdt1", "http://c.gdt.qq.com/c"), DP));
        // get(0) throws if no report arrives within 5000 ms.
        ReportServer.Request request = server.await(1, 5000).get(0);
        // The placeholder is replaced with the click id stored for gdt1, and only the uninstalled
        // report is sent.
        assertEquals("/uninstalled?id=id1", request.path);
        assertEquals("gdt1", request.headers.getFirst("X-Ad"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void gdtInstalledReportsJumpsAndReportsClick() throws Exception {
        installTarget(app);
        ReportDspUtils.fillAdClickId("http://m.gdt.qq.com/r", "qz_gdt=id2", "gdt2");
        assertTrue(ReportDspUtils.doDpJump(app, ad("gdt2", "http://c.gdt.qq.com/c"), DP));
        assertJumped();
        // An installed GDT target gets both the click and installed reports, each with the stored
        // id.
        assertEquals(List.of("/clk?id=id2", "/installed?id=id2"), reports(2, 5000));
    }

    @Test
    public void gdtWaitsForLateClickIdThenDropsAfterFifthTry() throws Exception {
        installTarget(app);
        // No click id exists yet for late, so the reports have to wait for one.
        ReportDspUtils.doDpJump(app, ad("late", "http://c.gdt.qq.com/c"), DP);
        idle(1000);
        ReportDspUtils.fillAdClickId("http://m.gdt.qq.com/r", "qz_gdt=id3", "late");
        idle(200);
        // An id filled after 1000 ms is reported within the next 200 ms.
        assertEquals(List.of("/clk?id=id3", "/installed?id=id3"), reports(2, 5000));

        ReportDspUtils.doDpJump(app, ad("never", "http://c.gdt.qq.com/c"), DP);
        idle(2000);
        // This id comes only after 2000 ms of waiting.
        ReportDspUtils.fillAdClickId("http://m.gdt.qq.com/r", "qz_gdt=id4", "never");
        idle(5000);
        // Only the two reports from late arrive, so the reports for never were dropped before its
        // id came.
        assertEquals(2, reports(3, 500).size());
    }

    @Test
    public void csjUninstalledReportsUninstalled() throws Exception {
        assertFalse(ReportDspUtils.doDpJump(app, ad("csj1", "http://x.toutiao.com/c"), DP));
        // CSJ reports keep the __CLICK_ID__ placeholder because no id is substituted for that
        // platform.
        assertEquals(List.of("/uninstalled?id=__CLICK_ID__"), reports(1, 5000));
    }

    @Test
    public void csjInstalledReportsClickWhenAppWentToBackground() throws Exception {
        installTarget(app);
        // A started activity makes ActivityStack count the app as in the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ReportDspUtils.doDpJump(app, ad("csj2", "http://x.toutiao.com/c"), DP));
        assertJumped();
        // Stopping the activity after the jump puts the app in the background, as leaving for the
        // target app would.
        activity.pause().stop();
        idle(4900);
        // The installed report goes out at once, while the click report still waits at 4900 ms.
        assertEquals(List.of("/installed?id=__CLICK_ID__"), reports(1, 5000));
        idle(100);
        // At 5000 ms the check finds the app in the background and sends the click report.
        assertEquals(List.of("/clk?id=__CLICK_ID__", "/installed?id=__CLICK_ID__"), reports(2, 5000));
    }

    @Test
    public void csjInstalledReportsFailureWhenAppStaysInForeground() throws Exception {
        installTarget(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        ReportDspUtils.doDpJump(app, ad("csj3", "http://x.toutiao.com/c"), DP);
        // The activity is still started when the 5000 ms check runs, so the failure monitor report
        // is sent instead.
        idle(5000);
        activity.pause().stop();
        assertEquals(List.of("/fail", "/installed?id=__CLICK_ID__"), reports(2, 5000));
    }

    @Test
    public void otherPlatformJumpsAndReportsClickOnlyWhenInstalled() throws Exception {
        // Without the target app a CPC ad neither jumps nor starts an activity.
        assertFalse(ReportDspUtils.doDpJump(app, ad("cpc1", "http://x.aiclk.com/c"), DP));
        assertNull(shadowOf(app).getNextStartedActivity());
        installTarget(app);
        assertTrue(ReportDspUtils.doDpJump(app, ad("cpc2", "http://x.aiclk.com/c"), DP));
        assertJumped();
        // An installed CPC target gets only the click report, with the placeholder left unchanged.
        assertEquals(List.of("/clk?id=__CLICK_ID__"), reports(1, 5000));
    }
}
