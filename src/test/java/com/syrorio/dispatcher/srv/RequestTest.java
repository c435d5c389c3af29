/*
 * Feeds hand-written request bytes through a MimeParser with a MimeClientFactory and checks the
 * Request it returns. The checks cover the protocol version, the URL built from the request line
 * and Host header, the cookies and the body stream. m_parser keeps the parser of the latest parse,
 * because Request.getInputStream takes it. After a body is read, the parser's own stream must be
 * positioned at the first byte that follows.
 */
package com.syrorio.dispatcher.srv;

import com.syrorio.shr.http.HttpCookieList;
import com.syrorio.shr.http.HttpParserException;
import com.syrorio.shr.mime.MimeParser;
import com.syrorio.shr.mime.MimeParserException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** Request parsing as AgoClient does it: a MimeParser with a MimeClientFactory over the socket's stream. */
public class RequestTest {

    /**
     * Parser of the latest parse; body reads and the check of the bytes after a body go through
     * it.
     */
    private MimeParser m_parser;

    private Request parse(String text) throws Exception {
        // A BufferedInputStream over the bytes, in the way the parser would sit over a socket's
        // stream.
        m_parser = new MimeParser(new BufferedInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1"))),
                                  new MimeClientFactory(), false);
        return (Request) m_parser.parse();
    }

    private static String readAll(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        // A three-byte buffer makes every body take several reads, so reads cross chunk and length
        // boundaries.
        byte[] buf = new byte[3];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) sb.append(new String(buf, 0, n, "ISO-8859-1"));
        return sb.toString();
    }

    @Test
    public void http11RequestWithHostAndCookies() throws Exception {
        // The URL is built from Host plus the path. The tab-indented continuation line still
        // belongs to the Cookie header, and $Version is not kept as a cookie.
        Request r = parse("GET /SilverStream/Pages/a.html?x=1 HTTP/1.1\r\nHost: www.example.com:8080\r\n"
                          + "Cookie: $Version=1; dispatch-http-rt=srv1:81;\r\n\tother=\"q v\"\r\n\r\n");
        assertEquals(1, r.getMajorVersion());
        assertEquals(1, r.getMinorVersion());
        assertEquals("http://www.example.com:8080/SilverStream/Pages/a.html?x=1", r.getURL().toString());
        assertEquals("/SilverStream/Pages/a.html?x=1", r.getURL().getFile());
        HttpCookieList cookies = (HttpCookieList) r.getHeaderValue(Request.H_COOKIE);
        assertEquals("srv1:81", cookies.getCookie("dispatch-http-rt").getValue());
        assertEquals("q v", cookies.getCookie("other").getValue());
        assertNull(cookies.getCookie("$Version"));
        assertNull(cookies.getCookie("dispatch-http-des"));
        // With neither Content-Length nor chunked encoding there is no body stream.
        assertNull(r.getInputStream(m_parser));
    }

    @Test
    public void http10RequestWithoutHost() throws Exception {
        // The leading empty line is skipped. An HTTP/1.0 request without Host has no URL, and
        // cookie b from the second Cookie header is found.
        Request r = parse("\r\nPOST /a HTTP/1.0\r\nCookie: a=1\r\nCookie: b=2\r\n\r\n");
        assertEquals(0, r.getMinorVersion());
        assertNull(r.getHost());
        assertNull(r.getURL());
        assertEquals("2", ((HttpCookieList) r.getHeaderValue(Request.H_COOKIE)).getCookie("b").getValue());
        // OPTIONS * yields THE_SERVER, and an absolute request URI wins over the Host header.
        assertEquals(Request.THE_SERVER, parse("OPTIONS * HTTP/1.1\r\n\r\n").getURL());
        assertEquals("http://h:9/p", parse("GET http://h:9/p HTTP/1.1\r\nHost: x\r\n\r\n").getURL().toString());
    }

    @Test
    public void contentLengthAndChunkedBodies() throws Exception {
        // Content-Length 5 limits the body to "hello", leaving the parser's stream at "+".
        Request r = parse("POST /u HTTP/1.1\r\nHost: h\r\nContent-Length: 5\r\n\r\nhello+rest");
        assertEquals("hello", readAll(r.getInputStream(m_parser)));
        assertEquals('+', m_parser.getInputStream().read());

        // Chunk sizes are hex (b is 11, so 5 + 11 gives the 16 chars expected). Extensions after
        // ";" and trailers after the 0 chunk are skipped, and the Transfer-Encoding value matches
        // in any case.
        r = parse("POST /u HTTP/1.1\r\nHost: h\r\nTransfer-Encoding: Chunked\r\n\r\n"
                  + "5;ext=1\r\nhello\r\nb\r\n, chunked!!\r\n0\r\nX-Trailer: t\r\n\r\nnext");
        assertEquals("hello, chunked!!", readAll(r.getInputStream(m_parser)));
        assertEquals('n', m_parser.getInputStream().read());

        // chunked wins over Content-Length
        r = parse("POST /u HTTP/1.1\r\nTransfer-Encoding: chunked\r\nContent-Length: 1\r\n\r\n2\r\nok\r\n0\r\n\r\n");
        assertEquals("ok", readAll(r.getInputStream(m_parser)));
    }

    @Test
    public void malformedRequests() throws Exception {
        // A bad request line, a bad version, a space inside the URI and a non-numeric
        // Content-Length each throw HttpParserException.
        String[] bad = { "GARBAGE\r\n\r\n", "GET / HTTP/x.1\r\n\r\n", "GET /a b HTTP/1.1\r\n\r\n",
                         "GET / HTTP/1.1\r\nContent-Length: ten\r\n\r\n" };
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(bad[i]);
                fail(bad[i]);
            } catch (HttpParserException ex) {
            }
        }
        try {
            // Input that ends before the blank line throws MimeParserException instead.
            parse("GET / HTTP/1.1\r\nHost: h\r\n");
            fail("headers cut short");
        } catch (MimeParserException ex) {
        }
        // Empty input gives no request at all.
        assertNull(parse(""));
        try {
            // A non-hex chunk size fails only when the body is read, as an IOException.
            readAll(parse("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n").getInputStream(m_parser));
            fail("bad chunk size");
        } catch (java.io.IOException ex) {
        }
    }
}
