// Stand-in for the host's statistics framework: makes the key fields and key values of source statistics.
package com.valmeto.products.statistics.interfaces.utils;

import com.valmeto.metadata.common.statistics.sourcestats.KeyField;
import com.valmeto.metadata.common.statistics.sourcestats.KeyValue;
import com.valmeto.metadata.common.typesystem.DataType;

public final class StatisticsUtils {
	private StatisticsUtils() {
	}

	/** A key field of the given column name and data type. */
	public static KeyField createKeyField(String name, DataType dataType) {
		KeyField keyField = (KeyField) KeyField.ICLASS.create();
		keyField.setName(name);
		keyField.setDataType(dataType);
		return keyField;
	}

	/** A key value holding the one given value (null stays a null entry). */
	public static KeyValue createKeyValue(String value) {
		KeyValue keyValue = (KeyValue) KeyValue.ICLASS.create();
		keyValue.getValues().add(value);
		return keyValue;
	}
}
