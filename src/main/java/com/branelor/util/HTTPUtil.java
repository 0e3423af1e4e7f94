/*
 * Builds the query part of a URL from a map, keeping the map's own iteration order.
 */
package com.branelor.util;

import android.net.Uri;

import java.util.Map;

public class HTTPUtil {
    /**
     * URL-encoded "k=v&..." in map order, leaving out null values. "" for a null or empty map.
     */
    public static String buildQueryString(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // The ampersand goes before every kept entry except the first, so skipped nulls leave
            // no leading or doubled separator: {a=1, b=null, c=x y} gives "a=1&c=x%20y".
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return query.toString();
    }
}
