package com.syrorio.rt.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HTTP text helpers.
 */
public class AgoHTTPHelper
{
    /** Returns s escaped for a URL (UTF-8, "%XX"; a space is "%20"). */
    public static String escape(String s)
    {
        // URLEncoder writes a space as "+", while a real "+" is already "%2B".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
