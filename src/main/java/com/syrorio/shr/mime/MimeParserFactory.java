package com.syrorio.shr.mime;

/** Makes the object that a MimeParser fills with the header block it reads. */
public interface MimeParserFactory {

    /** @return a new holder for the block that the parser is about to read. */
    MimeHeaderHolder createHeaderHolder(MimeParser parser);
}
