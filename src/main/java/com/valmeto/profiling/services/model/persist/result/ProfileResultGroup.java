package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IMFObject;

/**
 * A group of profile results: a record group (a PK-FK cluster or a data domain group's records) or
 * a data domain group.
 */
public abstract class ProfileResultGroup extends IMFObject {
	private static final long serialVersionUID = 1L;
}
