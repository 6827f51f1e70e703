package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The scores of one metric or group over past runs, oldest first.
 */
public class TrendSummaryResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(TrendSummaryResult.class);

	private final List<ChronoScore> chronoScoreList = containment();

	public List<ChronoScore> getChronoScoreList() {
		return chronoScoreList;
	}
}
