/*
 * Builds a URL string from a base header plus query parameters collected in a map by the append
 * overloads; toString joins them and also stores the result in urlStr.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.util.Map;

public class UrlStringBuilder {

    private ArrayMap<String, Object> paramMap;

    private String urlHeader;
    private StringBuilder urlStr;

    public UrlStringBuilder(String url) {
        this.urlHeader = url;
        paramMap = new ArrayMap<>();
    }

    public UrlStringBuilder append(String key, Object value) {
        // Null values and empty strings are dropped, so no "key=" or "key=null" pair appears; a
        // repeated key replaces the earlier value.
        if (value != null) {
            if (value instanceof String) {
                if (!TextUtils.isEmpty((String) value)) {
                    paramMap.put(key, value);
                }
            } else {
                paramMap.put(key, value);
            }
        }
        return this;
    }

    public UrlStringBuilder append(Map<String, Object> map) {
        if (!map.isEmpty()) {
            paramMap.putAll(map);
        }
        return this;
    }

    public String getUrlHeader() {
        return urlHeader;
    }

    public void setUrlHeader(String urlHeader) {
        this.urlHeader = urlHeader;
    }

    public StringBuilder getUrlStr() {
        return urlStr;
    }

    public void setUrlStr(StringBuilder urlStr) {
        this.urlStr = urlStr;
    }

    @Override
    public String toString() {
        urlStr = new StringBuilder();
        urlStr.append(urlHeader);
        boolean firstParam = true;
        for (String key : paramMap.keySet()) {
            urlStr.append(firstParam ? "?" : "&");
            urlStr.append(key).append("=").append(paramMap.get(key));
            firstParam = false;
        }
        return urlStr.toString();
    }
}
