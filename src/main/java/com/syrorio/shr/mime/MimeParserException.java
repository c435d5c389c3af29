package com.syrorio.shr.mime;

/** A MIME header block that cannot be read: a header line with no name, or an end of input inside the headers. */
public class MimeParserException extends Exception {

    /**
     * MimeParser quotes the offending header line in msg.
     */
    public MimeParserException(String msg) {
        super(msg);
    }
}
