package com.syrorio.shr.http;

import java.util.ArrayList;

/** The cookies of a request's Cookie headers, in the order sent. */
public class HttpCookieList {

    private ArrayList<HttpCookie> m_cookies = new ArrayList<HttpCookie>();

    /**
     * Add the cookies of one Cookie header value, "a=1; b=2". Attributes ($Version, $Path, ...) and parts with
     * no '=' are skipped; quotes around a value are dropped.
     */
    void parse(String header) {
        // Splits on every ';', quoted or not.
        String[] parts = header.split(";");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            // eq <= 0 skips "=x" (no name) and "flag" (no '='); a leading '$' marks an attribute.
            if (eq <= 0 || part.charAt(0) == '$') continue;
            String value = part.substring(eq + 1).trim();
            // Needs two characters, so a lone '"' stays; "\"abc\"" gives abc.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            // Repeated names are all kept; getCookie returns the first.
            m_cookies.add(new HttpCookie(part.substring(0, eq).trim(), value));
        }
    }

    /** @return the first cookie of that name (names are case-sensitive), or null. */
    public HttpCookie getCookie(String name) {
        for (int i = 0; i < m_cookies.size(); i++) {
            HttpCookie cookie = m_cookies.get(i);
            if (cookie.getName().equals(name)) return cookie;
        }
        return null;
    }
}
