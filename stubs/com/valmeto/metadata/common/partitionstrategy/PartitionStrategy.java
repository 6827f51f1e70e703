// Stand-in for the host's mapping metadata: how a mapping run is partitioned.
package com.valmeto.metadata.common.partitionstrategy;

import com.valmeto.metadata.common.mapping.Characteristic;

public abstract class PartitionStrategy extends Characteristic {
	private static final long serialVersionUID = 1L;
}
