package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * Details of a model repository, for the run variants that read profiles from it.
 */
public class MRSDetail extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<MRSDetail> ICLASS = new IClass<MRSDetail>(MRSDetail.class);
}
