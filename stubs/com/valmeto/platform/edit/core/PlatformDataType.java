// Stand-in for the host's platform editing core: the platform data types, the same objects as those of the platform type system.
package com.valmeto.platform.edit.core;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.seed.platform.Platform;

public final class PlatformDataType {
	public static final DataType dateDT = Platform.dateDT;

	private PlatformDataType() {
	}
}
