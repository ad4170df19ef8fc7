/*
 * Splits a URL into its base and raw query parameters, without decoding either.
 */
package com.jh.starcasino;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {

    public static class UrlEntity {
        public String baseUrl;
        public Map<String, String> params = new HashMap<>();
    }

    // "base?a=1&b=2" -> baseUrl "base", params {a=1, b=2}; values are not decoded.
    public static UrlEntity parse(String url) {
        UrlEntity entity = new UrlEntity();
        // The limit 2 splits only at the first '?'. For example, "a?b=1?c" gives base "a" and b =
        // "1?c".
        String[] parts = url.split("\\?", 2);
        entity.baseUrl = parts[0];
        if (parts.length > 1) {
            for (String pair : parts[1].split("&")) {
                // Empty pieces from "&&" or a trailing '&' are skipped; if a key appears twice,
                // the later value replaces the earlier.
                if (pair.isEmpty())
                    continue;
                String[] kv = pair.split("=", 2);
                // A key with no '=' maps to "".
                entity.params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return entity;
    }
}
