package com.syrorio.rt.util;

/**
 * Describes the statistics kept by an AgiStatistics: one counter for each statistic.
 */
public interface AgiStatisticsDescriptor
{
	/**
	 * Return the number of statistics, i.e. the number of counters needed.
	 */
	int getStatisticsCount();
}
