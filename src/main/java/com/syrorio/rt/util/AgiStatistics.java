package com.syrorio.rt.util;

/**
 * A set of statistics counters. It extends Cloneable so that an implementation can copy
 * itself with Object.clone(), as AgoStatistics.getArrayofValues does.
 */
public interface AgiStatistics extends Cloneable
{
}
