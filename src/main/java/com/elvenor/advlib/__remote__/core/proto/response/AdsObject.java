/*
 * Holds one ad's search id, its optional native material and the headers sent with every report.
 * getNativeMaterial turns a missing material into a checked exception, and onDpClickedReport sends
 * the material's dp_clk URLs through NetUtils using those headers.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;

import java.util.Map;

public class AdsObject {

    private final String searchID;
    private final NativeMaterial nativeMaterial;
    private final Map<String, String> globalRcvHeader;

    public AdsObject(String searchID, NativeMaterial nativeMaterial, Map<String, String> globalRcvHeader) {
        this.searchID = searchID;
        this.nativeMaterial = nativeMaterial;
        this.globalRcvHeader = globalRcvHeader;
    }

    public String getSearchID() {
        return searchID;
    }

    public Map<String, String> getGlobalRcvHeader() {
        return globalRcvHeader;
    }

    /**
     * Callers must handle a null material here; the exception message names the ad's search id.
     */
    public NativeMaterial getNativeMaterial() throws NoSuchMaterialException {
        if (nativeMaterial == null) {
            throw new NoSuchMaterialException("no material in ad " + searchID);
        }
        return nativeMaterial;
    }

    public void onDpClickedReport() throws NoSuchMaterialException {
        // If dp_clk is null, NetUtils returns at once and nothing is sent.
        NetUtils.AsyncSimpleReport(globalRcvHeader, getNativeMaterial().dp_clk);
    }
}
