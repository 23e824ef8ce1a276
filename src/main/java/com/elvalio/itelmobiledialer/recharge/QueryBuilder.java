package com.elvalio.itelmobiledialer.recharge;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** The form body of a POST: name=value pairs, URL-encoded, joined with '&'. */
final class QueryBuilder {

    static String buildQuery(HashMap<String, String> params, String logTag) {
        StringBuilder query = new StringBuilder();
        try {
            // HashMap order is unspecified, so the order of the pairs may vary between calls.
            for (Map.Entry<String, String> param : params.entrySet()) {
                // An empty map gives an empty string.
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                query.append('=');
                // Values must not be null, because URLEncoder throws on null. Example: "a b&c"
                // becomes "a+b%26c".
                query.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d(logTag, "query: " + query);
        return query.toString();
    }
}
