/*
 * Assembles a URL string from either scheme, host, optional port and path, or from a whole URL
 * given to setUrl, and then appends the encoded query parameters. Setters return the builder for
 * chaining, and buildUrl can be called again as the parts change.
 */
package com.ralrevio.connector.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

    private String mScheme = "http";
    private String mHost;
    private String mPath;
    private int mPort = 80;

    private Map<String, String> mQuery = new HashMap<String, String>();

    /**
     * When set, this replaces scheme, host, port and path in buildUrl, and each of those setters
     * clears it. Query parameters are appended in both cases.
     */
    private String mUrl;

    public UrlBuilder setScheme(String scheme) {
        mScheme = scheme;
        mUrl = null;
        return this;
    }

    public UrlBuilder setHost(String host) {
        mHost = host;
        mUrl = null;
        return this;
    }

    public UrlBuilder setPort(int port) {
        mPort = port;
        mUrl = null;
        return this;
    }

    public UrlBuilder setPath(String path) {
        mPath = path;
        mUrl = null;
        return this;
    }

    public UrlBuilder addQuery(String name, String value) {
        mQuery.put(name, value);
        return this;
    }

    public UrlBuilder removeQuery(String name) {
        mQuery.remove(name);
        return this;
    }

    public UrlBuilder setUrl(String url) {
        mUrl = url;
        return this;
    }

    public String buildUrl() {
        StringBuilder urlbuilder = new StringBuilder();

        if (mUrl != null) {
            urlbuilder.append(mUrl);

        } else {
            urlbuilder.append(mScheme).append("://");
            urlbuilder.append(mHost);
            if (mPort != 80) urlbuilder.append(":").append(mPort);
            urlbuilder.append("/");
            urlbuilder.append(mPath);
        }

        if (!mQuery.isEmpty()) {
            urlbuilder.append("?");

            // HashMap order is unspecified, so parameter order can vary between builds. Each pair
            // ends with "&", and the last one is trimmed below; for example, q="a b" yields
            // "?q=a+b".
            for (Map.Entry<String, String> entry : mQuery.entrySet()) {
                String value = entry.getValue();

                urlbuilder.append(urlEncodeUTF8(entry.getKey()))
                        .append("=")
                        .append(urlEncodeUTF8(value))
                        .append("&");
            }
        }

        return urlbuilder
                .toString()
                .replaceAll("&$", "");
    }

    /**
     * Encodes in form style, where a space becomes "+". If the charset is rejected, this returns
     * an empty string.
     */
    private static String urlEncodeUTF8(String s) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(s,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encoded;
    }

    public UrlBuilder resetQuery() {
        mQuery.clear();
        return this;
    }
}
