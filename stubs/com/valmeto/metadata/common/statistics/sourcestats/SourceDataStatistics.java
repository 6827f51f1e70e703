// Stand-in for the host's source statistics metadata: the statistics of one data source, one key statistics per column.
package com.valmeto.metadata.common.statistics.sourcestats;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import java.util.Date;
import java.util.List;

public class SourceDataStatistics extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(SourceDataStatistics.class);

	private final List<KeyStatistics> keyStatistics = containment();
	private long cardinality;
	private long distinctCardinality;
	private FrequencyCellKind frequencyCellType;
	private RangeKind rangeType;
	private String statisticsKey;
	private String statisticsKeyCompositeHash;
	private int statisticsKeyHashCode;
	private Date statisticsUpdatedOn;

	public List<KeyStatistics> getKeyStatistics() {
		return keyStatistics;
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

	public FrequencyCellKind getFrequencyCellType() {
		return frequencyCellType;
	}

	public void setFrequencyCellType(FrequencyCellKind frequencyCellType) {
		this.frequencyCellType = frequencyCellType;
	}

	public RangeKind getRangeType() {
		return rangeType;
	}

	public void setRangeType(RangeKind rangeType) {
		this.rangeType = rangeType;
	}

	public String getStatisticsKey() {
		return statisticsKey;
	}

	public void setStatisticsKey(String statisticsKey) {
		this.statisticsKey = statisticsKey;
	}

	public String getStatisticsKeyCompositeHash() {
		return statisticsKeyCompositeHash;
	}

	public void setStatisticsKeyCompositeHash(String statisticsKeyCompositeHash) {
		this.statisticsKeyCompositeHash = statisticsKeyCompositeHash;
	}

	public int getStatisticsKeyHashCode() {
		return statisticsKeyHashCode;
	}

	public void setStatisticsKeyHashCode(int statisticsKeyHashCode) {
		this.statisticsKeyHashCode = statisticsKeyHashCode;
	}

	public Date getStatisticsUpdatedOn() {
		return statisticsUpdatedOn;
	}

	public void setStatisticsUpdatedOn(Date statisticsUpdatedOn) {
		this.statisticsUpdatedOn = statisticsUpdatedOn;
	}
}
