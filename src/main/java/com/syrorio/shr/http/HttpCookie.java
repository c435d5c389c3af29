package com.syrorio.shr.http;

/** One name=value pair of a Cookie request header. */
public class HttpCookie {

    private String m_name;
    private String m_value;

    /**
     * Package-private; HttpCookieList.parse creates them.
     */
    HttpCookie(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }
}
