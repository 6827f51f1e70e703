// Stand-in for the host's mapping metadata: the partition strategy that a session runs a mapping with.
package com.valmeto.metadata.common.partitionstrategy.detailed.impl;

import com.valmeto.metadata.common.partitionstrategy.PartitionStrategy;

public class DetailedPartitioningStrategyImpl extends PartitionStrategy {
	private static final long serialVersionUID = 1L;
}
