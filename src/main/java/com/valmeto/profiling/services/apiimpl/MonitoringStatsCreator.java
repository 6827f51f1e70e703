/*
 * One-method interface that creates monitoring statistics from a list of task infos.
 */
package com.valmeto.profiling.services.apiimpl;

import java.util.List;

public interface MonitoringStatsCreator {
    void createMonitoringStats(List<MonitoringStatsTaskInfo> tasks);
}
