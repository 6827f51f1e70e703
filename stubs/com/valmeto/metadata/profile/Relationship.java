// Stand-in for the host's profile model: one side of a relationship between two profiled records. The
// parent side holds the key; the other side is the child's relationship, contained by the child record.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.List;

public class Relationship extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(Relationship.class);

	private String name;
	private boolean parent;
	private Key key;
	private Relationship relationship;
	private RelationshipType relationshipType;
	private final List<ProfileableField> keyFields = new ArrayList<ProfileableField>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isParent() {
		return parent;
	}

	public void setParent(boolean parent) {
		this.parent = parent;
	}

	public Key getKey() {
		return key;
	}

	public void setKey(Key key) {
		this.key = key;
	}

	public Relationship getRelationship() {
		return relationship;
	}

	public void setRelationship(Relationship relationship) {
		this.relationship = relationship;
	}

	public RelationshipType getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(RelationshipType relationshipType) {
		this.relationshipType = relationshipType;
	}

	public List<ProfileableField> getKeyFields() {
		return keyFields;
	}
}
