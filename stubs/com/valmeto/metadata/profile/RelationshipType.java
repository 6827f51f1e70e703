// Stand-in for the host's profile model: whether a relationship joins two keys or a key and a foreign key.
package com.valmeto.metadata.profile;

public enum RelationshipType {
	PK_PK, PK_FK
}
