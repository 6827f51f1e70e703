// Stand-in for the host's source statistics metadata: how many rows hold one value.
package com.valmeto.metadata.common.statistics.sourcestats;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class FrequencyCell extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(FrequencyCell.class);

	private KeyValue value;
	private long cardinality;

	public KeyValue getValue() {
		return value;
	}

	public void setValue(KeyValue value) {
		this.value = value;
	}

	public long getCardinality() {
		return cardinality;
	}

	public void setCardinality(long cardinality) {
		this.cardinality = cardinality;
	}
}
