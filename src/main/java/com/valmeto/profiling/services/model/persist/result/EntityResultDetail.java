/*
 * Pairs an EntityIdentifier with the list of EntityResultSummaryDetail rows, one per relation
 * between the entity's records.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The relations between the records of an entity.
 */
public class EntityResultDetail extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(EntityResultDetail.class);

	private EntityIdentifier identity;
	/**
	 * Final with no setter, and the getter returns this same list object; unlike EntityResult
	 * there is no emptiness helper, so callers test isEmpty themselves.
	 */
	private final List<EntityResultSummaryDetail> entityResultSummaryDetails = containment();

	public EntityIdentifier getIdentity() {
		return identity;
	}

	public void setIdentity(EntityIdentifier identity) {
		this.identity = identity;
	}

	public List<EntityResultSummaryDetail> getEntityResultSummaryDetails() {
		return entityResultSummaryDetails;
	}
}
