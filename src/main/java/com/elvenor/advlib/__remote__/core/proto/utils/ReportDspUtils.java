/*
 * Classifies an ad by host suffixes in its click URLs, caching the result in the material's
 * ad_src, and routes deeplink clicks to a per-source handler that checks the deeplink can be
 * handled, fires report URLs and launches it. For one source, fillAdClickId pulls a click id from
 * response text keyed by search id, and reportDpMsg polls for it before putting it into report
 * URLs. Both maps in that handler are static, so every ad shares them.
 */
package com.elvenor.advlib.__remote__.core.proto.utils;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.coreutils.helper.ADBrowserHelper;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;
import com.elvenor.advlib.__remote__.ui.incite.ActivityStack;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportDspUtils {

    public static final String CLICK_DSP_FLAG = "CLICK_DSP_FLAG";

    public static final int ADSRC_CPC = 1;  //ic
    public static final int ADSRC_GDT = 7;  //gdt
    public static final int ADSRC_CSJ = 22; //csj


    /**
     * Matched as substrings, so the leading dot also covers subdomains; a match on the first key
     * gives the same value as no match.
     */
    public static final ArrayMap<String, Integer> DSP_MEDIA_MAP = new ArrayMap<String, Integer>() {
        {
            put(".aiclk.com", ADSRC_CPC);
            put(".toutiao.com", ADSRC_CSJ);
            put(".gdt.qq.com", ADSRC_GDT);
        }
    };

    /**
     * True only for ADSRC_GDT and ADSRC_CSJ, the sources with their own handlers.
     */
    public static boolean isDspDpReport(AdsObject adsObject) {
        int ad_src = getMedia(adsObject);
        if (ad_src == ADSRC_GDT || ad_src == ADSRC_CSJ) {
            return true;
        }
        return false;
    }

    /**
     * Any Throwable from classification, the deeplink check or the launch is printed and yields
     * false; every other source, ADSRC_CPC included, goes to the common handler.
     */
    public static boolean doDpJump(Context context, AdsObject adsObject, String dp_url) {
        boolean result = false;
        try {
            switch (getMedia(adsObject)) {
                case ADSRC_GDT:
                    result = DpReportGDT.doJump(context, adsObject, dp_url);
                    break;
                case ADSRC_CSJ:
                    result = DpReportCSJ.doJump(context, adsObject, dp_url);
                    break;
                default:
                    result = DpReportCommon.doJump(context, adsObject, dp_url);
                    break;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }

    /**
     * Classifies by the request URL; only ADSRC_GDT stores a click id, and an empty search id is
     * ignored since it is the map key.
     */
    public static void fillAdClickId(String reqUrl, String responseUrl, String searchId) {
        if (TextUtils.isEmpty(searchId)) {
            return;
        }
        switch (getMedia(reqUrl)) {
            case ADSRC_GDT:
                DpReportGDT.fillAdClickId(reqUrl, responseUrl, searchId);
                break;
            default:
                break;
        }
    }

    public static class DpReportGDT extends DpReportCommon {

        public static final String REPORT_UNINSTALL = "REPORT_UNINSTALL";
        public static final String REPORT_INSTALL = "REPORT_INSTALL";
        public static final String REPORT_DP_CLK = "REPORT_DP_CLK";

        /**
         * Search id to click id, written by fillAdClickId and read by reportDpMsg; reportMap flags
         * which reports went out for the current id.
         */
        public static ArrayMap<String, String> searchClickMap = new ArrayMap<>();
        public static ArrayMap<String, Boolean> reportMap = new ArrayMap<String, Boolean>() {
            {
                put(REPORT_UNINSTALL, false);
                put(REPORT_INSTALL, false);
                put(REPORT_DP_CLK, false);
            }
        };

        /**
         * Returns true once the deeplink is launched, even while the installed and click reports
         * still wait for a click id; dp_uninstalled is reported when it cannot be handled.
         */
        public static boolean doJump(Context context, AdsObject adsObject, String dp_url) throws Throwable {
            boolean result = false;
            if (!ICliUtils.APKUtils.checkDeeplinkSanity(context, dp_url)) {
                reportDpMsg(adsObject, adsObject.getNativeMaterial().dp_uninstalled, REPORT_UNINSTALL); //没有安装目标应用
            } else {
                reportDpMsg(adsObject, adsObject.getNativeMaterial().dp_installed, REPORT_INSTALL); //有安装目标应用
                new ADBrowserHelper.Builder().jumpSurfing(context, adsObject, null, dp_url).jump();
                result = true;
                reportDpMsg(adsObject, adsObject.getNativeMaterial().dp_clk, REPORT_DP_CLK);
            }
            return result;
        }

        public static void reportDpMsg(AdsObject adsObject, List<String> urls, String report) {
            reportDpMsg(adsObject, adsObject.getSearchID(), urls, report, 0);
        }

        /**
         * Without a click id each attempt reschedules itself after 200, 400, 600, 800 and 1000 ms
         * for num 0 to 4, so checks run at 0, 200, 600, 1200 and 2000 ms and the run at 3000 ms
         * returns without sending anything.
         */
        public static void reportDpMsg(final AdsObject adsObject, final String searchId, final List<String> urls, final String report, final int num) {
            if (num > 4) { //最多重试5次等待点击id
                return;
            }
            if (searchClickMap.containsKey(searchId)) {
                String click_id = searchClickMap.get(searchId);
                for (String s : urls) {
                    // Every __CLICK_ID__ placeholder in each URL gets the stored id.
                    String report_url = s.replaceAll("__CLICK_ID__", click_id);
                    NetUtils.AsyncSimpleReport(adsObject.getGlobalRcvHeader(), report_url);
                }
                reportMap.put(report, true);
                removeAdClickId(searchId);
            } else {
                HandlerUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportDpMsg(adsObject, searchId, urls, report, num + 1);
                    }
                }, 200 + num * 200);
            }
        }

        public static void removeAdClickId(String searchId) {
            // The id is released after the uninstalled report alone, or after both installed and
            // click reports; in the installed path the first of those keeps it so the second can
            // still use it. All flags reset together for the next id.
            if (reportMap.get(REPORT_UNINSTALL) || (reportMap.get(REPORT_INSTALL) && reportMap.get(REPORT_DP_CLK))) {
                searchClickMap.remove(searchId);
                reportMap.put(REPORT_UNINSTALL, false);
                reportMap.put(REPORT_INSTALL, false);
                reportMap.put(REPORT_DP_CLK, false);
            }
        }

        public static void fillAdClickId(String url, String contentReadyInfo, String searchId) {
            if (!searchClickMap.containsKey(searchId)) {
                // Takes the text after "qz_gdt=" up to '&', '"' or the end: "a?qz_gdt=xy9&b=1"
                // gives "xy9". Empty matches are skipped, the first non-empty one wins, and a
                // stored id is never overwritten.
                Pattern pattern = Pattern.compile("(?<=qz_gdt=).*?(?=&|\"|$)");
                Matcher matcher = pattern.matcher(contentReadyInfo);
                while (matcher.find()) {
                    String clk_id = matcher.group();
                    if (TextUtils.isEmpty(clk_id)) {
                        continue;
                    }
                    searchClickMap.put(searchId, clk_id);
                    break;
                }
            }
        }

    }

    public static class DpReportCSJ extends DpReportCommon {

        /**
         * Success is judged 5000 ms after launch: if the app is then in the background the
         * deeplink counts as opened and onDpClickedReport runs, otherwise dp_fail_monitor is
         * reported.
         */
        private static boolean doJump(Context context, final AdsObject adsObject, String dp_url) throws Throwable {
            boolean result = false;
            if (!ICliUtils.APKUtils.checkDeeplinkSanity(context, dp_url)) {
                LogMan.e("ImageAndText", "No dealer could handle deeplink \"" + dp_url + "\"!");
                LogMan.e("ImageAndText", "give up, fallback to default url");
                reportDpMsg(adsObject, adsObject.getNativeMaterial().dp_uninstalled);
            } else {
                reportDpMsg(adsObject, adsObject.getNativeMaterial().dp_installed);
                new ADBrowserHelper.Builder().jumpSurfing(context, adsObject, null, dp_url).jump();
                result = true;
                HandlerUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs outside doDpJump's try, so it catches its own errors.
                        try {
                            if (ActivityStack.getInstance().isInBackGround()) {
                                adsObject.onDpClickedReport();
                            } else {
                                reportDpMsg(adsObject, adsObject.getNativeMaterial().dp_fail_monitor);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }, 5000);
            }
            return result;

        }
    }

    public static class DpReportCommon {

        public static void reportDpMsg(AdsObject adsObject, List<String> urls) {
            NetUtils.AsyncSimpleReport(adsObject.getGlobalRcvHeader(), urls);
        }

        /**
         * Sends no report when the deeplink cannot be handled; on launch, onDpClickedReport runs
         * at once.
         */
        private static boolean doJump(Context context, AdsObject adsObject, String dp_url) throws Throwable {
            boolean result = false;
            if (!ICliUtils.APKUtils.checkDeeplinkSanity(context, dp_url)) {
                LogMan.e("ImageAndText", "No dealer could handle deeplink \"" + dp_url + "\"!");
                LogMan.e("ImageAndText", "give up, fallback to default url");
            } else {
                new ADBrowserHelper.Builder().jumpSurfing(context, adsObject, null, dp_url).jump();
                adsObject.onDpClickedReport();
                result = true;
            }
            return result;
        }
    }

    /**
     * Gives ADSRC_CPC for a null ad or any error, which is also sent to BugMan; an ad_src of 0
     * means unclassified and triggers the scan.
     */
    public static int getMedia(AdsObject adsObject) {
        int ret = ADSRC_CPC;
        try {
            if (adsObject != null) {
                if (adsObject.getNativeMaterial().ad_src == 0) {
                    ret = setMedia(adsObject);
                } else {
                    ret = adsObject.getNativeMaterial().ad_src;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            BugMan.asyncReportException(ReportDspUtils.class, "exp_ReportDspMsgUtils_getMedia", throwable.getMessage(), throwable);
        }
        return ret;
    }

    /**
     * Stops at the first click URL mapping to something other than ADSRC_CPC and writes the result
     * into ad_src so later calls skip the scan; with no match or an empty list ad_src becomes 1.
     */
    private static int setMedia(AdsObject adsObject) throws NoSuchMaterialException {
        int ret = ADSRC_CPC;
        if (adsObject != null) {
            List<String> clk = adsObject.getNativeMaterial().clk;
            for (String clkUrl : clk) {
                ret = getMedia(clkUrl);
                if (ret != ADSRC_CPC) {
                    break;
                }
            }
            adsObject.getNativeMaterial().ad_src = ret;
        }
        return ret;
    }

    /**
     * Returns the value of the first key, in map order, found in the URL, or ADSRC_CPC; a URL
     * holding the ADSRC_GDT key gives 7.
     */
    public static int getMedia(String url) {
        int ret = ADSRC_CPC;
        for (String key : DSP_MEDIA_MAP.keySet()) {
            if (url.contains(key)) {
                ret = DSP_MEDIA_MAP.get(key);
                break;
            }
        }
        return ret;
    }


}
