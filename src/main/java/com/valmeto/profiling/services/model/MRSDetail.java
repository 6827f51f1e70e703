package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IMFObject;

/**
 * Details of a model repository, for the run variants that read profiles from it.
 */
public class MRSDetail extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final ModelClass<MRSDetail> ICLASS = new ModelClass<MRSDetail>(MRSDetail.class);
}
