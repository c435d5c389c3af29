package com.syrorio.rt.util;

/**
 * The list of sessions with remote servers that a program hands to AgRuntime.init. The
 * dispatcher keeps none.
 */
public class AgrRemoteServerSessionList
{
}
