package com.syrorio.rt.util;

/**
 * The text given to MetaDataParser is not well-formed meta data.
 */
public class MalformedMetaDataException extends Exception
{
    public MalformedMetaDataException(String message)
    {
        // Messages built by MetaDataParser start with "line N: ".
        super(message);
    }
}
