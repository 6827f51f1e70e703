// Stand-in for the host's source statistics metadata: how many rows and distinct values fall between two values.
package com.valmeto.metadata.common.statistics.sourcestats;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class RangeStatistics extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(RangeStatistics.class);

	private KeyValue lowerBound;
	private KeyValue upperBound;
	private long cardinality;
	private long distinctCardinality;

	public KeyValue getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(KeyValue lowerBound) {
		this.lowerBound = lowerBound;
	}

	public KeyValue getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(KeyValue upperBound) {
		this.upperBound = upperBound;
	}

	public long getCardinality() {
		return cardinality;
	}

	public void setCardinality(long cardinality) {
		this.cardinality = cardinality;
	}

	public long getDistinctCardinality() {
		return distinctCardinality;
	}

	public void setDistinctCardinality(long distinctCardinality) {
		this.distinctCardinality = distinctCardinality;
	}
}
