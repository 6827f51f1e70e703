/*
 * Holds the numeric id, name, parent id and EntityType of one entity, with getters and setters
 * that store values as given.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * Names an entity (a group of related records) of a profile.
 */
public class EntityIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(EntityIdentifier.class);

	/**
	 * entityID is a primitive long and reads 0 until set, while parentID is a String and reads
	 * null, so the two ids differ in type.
	 */
	private long entityID;
	private String entityName;
	private String parentID;
	/**
	 * Null until set; the enum has three constants: RELATED, STANDALONE and SELF_RELATED.
	 */
	private EntityType entityType;

	public long getEntityID() {
		return entityID;
	}

	public void setEntityID(long entityID) {
		this.entityID = entityID;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}
}
