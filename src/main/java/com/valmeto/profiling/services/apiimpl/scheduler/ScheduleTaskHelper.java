/*
 * Shared bound type for task helper lookups, holding one purge chunk-size constant.
 */
package com.valmeto.profiling.services.apiimpl.scheduler;

public interface ScheduleTaskHelper
{
	public static final int DEFAULT_DRILL_DOWN_PURGE_CHUNK_SIZE = 10000;
}
