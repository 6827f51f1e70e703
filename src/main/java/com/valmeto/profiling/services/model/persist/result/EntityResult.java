/*
 * Pairs an EntityIdentifier with the list of EntitySourceDetail rows for the entity's records.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * An entity with the records that it holds.
 */
public class EntityResult extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(EntityResult.class);

	private EntityIdentifier identity;
	/**
	 * Final with no setter, so the reference never changes; the getter returns this same list
	 * object, not a copy.
	 */
	private final List<EntitySourceDetail> entitySourceDetails = containment();

	public EntityIdentifier getIdentity() {
		return identity;
	}

	public void setIdentity(EntityIdentifier identity) {
		this.identity = identity;
	}

	public List<EntitySourceDetail> getEntitySourceDetails() {
		return entitySourceDetails;
	}

	/**
	 * True when the list holds at least one detail, false when it is empty.
	 */
	public boolean hasEntitySourceDetails() {
		return !entitySourceDetails.isEmpty();
	}
}
