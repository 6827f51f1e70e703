// Stand-in for the host's run-time metadata: a session, the mapping it runs and the settings it runs with.
package com.valmeto.metadata.common.session;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.partitionstrategy.PartitionStrategy;

public class Session extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(Session.class);

	private String name;
	private Mapping mapping;
	private String defaultDateFormat;
	private PartitionStrategy partitionStrategy;
	private boolean highPrecisionEnabled;
	private long maximumAutoMemBytes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Mapping getMapping() {
		return mapping;
	}

	public void setMapping(Mapping mapping) {
		this.mapping = mapping;
	}

	public String getDefaultDateFormat() {
		return defaultDateFormat;
	}

	public void setDefaultDateFormat(String defaultDateFormat) {
		this.defaultDateFormat = defaultDateFormat;
	}

	public PartitionStrategy getPartitionStrategy() {
		return partitionStrategy;
	}

	public void setPartitionStrategy(PartitionStrategy partitionStrategy) {
		this.partitionStrategy = partitionStrategy;
	}

	public boolean isHighPrecisionEnabled() {
		return highPrecisionEnabled;
	}

	public void setHighPrecisionEnabled(boolean highPrecisionEnabled) {
		this.highPrecisionEnabled = highPrecisionEnabled;
	}

	public long getMaximumAutoMemBytes() {
		return maximumAutoMemBytes;
	}

	public void setMaximumAutoMemBytes(long maximumAutoMemBytes) {
		this.maximumAutoMemBytes = maximumAutoMemBytes;
	}
}
