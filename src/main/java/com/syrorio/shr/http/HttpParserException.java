package com.syrorio.shr.http;

/** An HTTP message whose request line or header values cannot be understood. */
public class HttpParserException extends Exception {

    /**
     * The message carries the text that failed, in brackets, as HttpRequestMessage builds it.
     */
    public HttpParserException(String msg) {
        super(msg);
    }
}
