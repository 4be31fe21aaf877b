/*
 * Fixes how UrlStringBuilder joins a base string with query parameters. append drops null and
 * empty values, a repeated key keeps its last value, and parameter order is not fixed.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UrlStringBuilderTest {

    @Test
    public void buildsUrlFromHeaderAndParameters() {
        String url = new UrlStringBuilder("http://a/b").append("k", 1).toString();
        assertEquals("http://a/b?k=1", url);
        url = new UrlStringBuilder("h").append("k", "x").append("j", false).toString();
        // Both orders are accepted because the builder does not keep parameters in insertion
        // order.
        assertTrue(url, url.equals("h?k=x&j=false") || url.equals("h?j=false&k=x"));
    }

    @Test
    public void appendDropsNullAndEmptyButMapCopiesAsIs() {
        // n and e are dropped and the second z replaces the first, which leaves only z=5.
        String url = new UrlStringBuilder("h").append("n", null).append("e", "")
                .append("z", 0).append("z", 5).toString();
        assertEquals("h?z=5", url);
        // With no parameters no ? is added.
        assertEquals("h", new UrlStringBuilder("h").toString());
        Map<String, Object> map = new HashMap<>();
        map.put("e", "");
        // Appending a map skips the empty-value filter, so e is kept with an empty value.
        assertEquals("h?e=", new UrlStringBuilder("h").append(map).toString());
    }
}
