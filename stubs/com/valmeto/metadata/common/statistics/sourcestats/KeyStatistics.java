// Stand-in for the host's source statistics metadata: the statistics of one key (column) of a data source: rows, distinct values, nulls, value frequencies and value ranges.
package com.valmeto.metadata.common.statistics.sourcestats;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import java.util.Date;
import java.util.List;

public class KeyStatistics extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(KeyStatistics.class);

	private Key key;
	private long cardinality;
	private long distinctCardinality;
	private long nullCardinality;
	private long sampleSize;
	private int avgKeyLength;
	private Date statisticsComputedOn;
	private long frequencyCellsCardinality;
	private final List<FrequencyCell> frequencyCells = containment();
	private final List<RangeStatistics> rangeStatistics = containment();

	public Key getKey() {
		return key;
	}

	public void setKey(Key key) {
		this.key = key;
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

	public long getNullCardinality() {
		return nullCardinality;
	}

	public void setNullCardinality(long nullCardinality) {
		this.nullCardinality = nullCardinality;
	}

	public long getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(long sampleSize) {
		this.sampleSize = sampleSize;
	}

	public int getAvgKeyLength() {
		return avgKeyLength;
	}

	public void setAvgKeyLength(int avgKeyLength) {
		this.avgKeyLength = avgKeyLength;
	}

	public Date getStatisticsComputedOn() {
		return statisticsComputedOn;
	}

	public void setStatisticsComputedOn(Date statisticsComputedOn) {
		this.statisticsComputedOn = statisticsComputedOn;
	}

	public long getFrequencyCellsCardinality() {
		return frequencyCellsCardinality;
	}

	public void setFrequencyCellsCardinality(long frequencyCellsCardinality) {
		this.frequencyCellsCardinality = frequencyCellsCardinality;
	}

	public List<FrequencyCell> getFrequencyCells() {
		return frequencyCells;
	}

	public List<RangeStatistics> getRangeStatistics() {
		return rangeStatistics;
	}
}
