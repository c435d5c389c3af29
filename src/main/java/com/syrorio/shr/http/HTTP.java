package com.syrorio.shr.http;

/** The HTTP constants shared by the message classes; the dispatcher's Request uses none of them. */
public interface HTTP {
}
