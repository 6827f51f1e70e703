// Stand-in for the host's direct type maps: maps a data type to the type of the same name and kind in
// another type system (a bigint to a bigint, not to a narrower integer), else to that kind's preferred type.
package com.valmeto.metadata.common.typesystem.directmaps.util;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public enum DirectMapUtils {
	INSTANCE;

	public DataType findBestDataType(TypeSystem source, DataType sourceType, TypeSystem target) {
		if (source == target || source.getName().equals(target.getName())) {
			return sourceType;
		}
		DataType best = target.getDataType(sourceType.getName());
		if (best == null || best.getKind() != sourceType.getKind()) {
			best = target.getPreferredDataType(sourceType.getKind());
		}
		if (best == null) {
			throw new IllegalArgumentException("No " + target.getName() + " type for " + sourceType);
		}
		return best;
	}
}
