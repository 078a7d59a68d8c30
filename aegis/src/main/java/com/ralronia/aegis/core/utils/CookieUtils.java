package com.ralronia.aegis.core.utils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cookies that the process-wide cookie manager keeps.
 */
public abstract class CookieUtils {

    /** The "cookie" header value for a URL: its stored cookies as "name=value; ...", or "". */
    public static String getCookies(String url) {
        CookieHandler handler = CookieHandler.getDefault();
        if (!(handler instanceof CookieManager)) return "";
        List<String> pairs = new ArrayList<>();
        for (HttpCookie cookie : ((CookieManager) handler).getCookieStore().get(URI.create(url))) {
            pairs.add(cookie.getName() + "=" + cookie.getValue());
        }
        return String.join("; ", pairs);
    }
}
