package com.syrorio.shr.mime;

import com.syrorio.shr.http.HttpParserException;

import java.io.IOException;

/** Receives the parts of a MIME header block, in order, as a MimeParser reads them. */
public interface MimeHeaderHolder {

    /** The first line of the block (for HTTP, the request line), without its line end. */
    void notifyBeginParsing(String line) throws HttpParserException;

    /** One header: the name as sent, the value trimmed, with continuation lines joined. */
    void notifyHeader(String name, String value) throws HttpParserException;

    /** Called after the blank line that ends the headers; the parser's stream is then at the body. */
    void notifyEndParsing(MimeParser parser) throws HttpParserException, IOException;
}
