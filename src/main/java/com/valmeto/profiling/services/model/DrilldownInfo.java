package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IMFObject;

/**
 * What a caller says about a drilldown into a table that it names with a {@link SourceInfo}.
 */
public abstract class DrilldownInfo extends IMFObject {
	private static final long serialVersionUID = 1L;
}
