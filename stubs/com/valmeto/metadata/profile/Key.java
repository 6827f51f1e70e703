// Stand-in for the host's profile model: a key of a profiled record, over some of its fields.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.List;

public class Key extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(Key.class);

	private String name;
	private boolean primaryKey;
	private Type type;
	private final List<ProfileableField> keyFields = new ArrayList<ProfileableField>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public List<ProfileableField> getKeyFields() {
		return keyFields;
	}
}
