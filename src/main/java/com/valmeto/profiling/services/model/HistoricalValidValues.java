package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The valid values of a score in one past scorecard run.
 */
public class HistoricalValidValues extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<HistoricalValidValues> ICLASS = new IClass<HistoricalValidValues>(HistoricalValidValues.class);

	private Date timeCreated;
	/** Whether null is one of the valid values (it is not in the list). */
	private boolean hasNull;
	private final List<String> validValueList = new ArrayList<String>();

	public Date getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public boolean isHasNull() {
		return hasNull;
	}

	public void setHasNull(boolean hasNull) {
		this.hasNull = hasNull;
	}

	public List<String> getValidValueList() {
		return validValueList;
	}
}
