/*
 * Holds an ad's source code and its report URL lists, one per deeplink stage; any list may be
 * null.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import java.util.List;

public class NativeMaterial {

    public int ad_src;
    public List<String> clk;
    public List<String> dp_installed;
    public List<String> dp_uninstalled;
    public List<String> dp_clk;
    public List<String> dp_fail_monitor;
}
