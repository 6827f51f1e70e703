// Stand-in for the host's profile model: the fields that a referential integrity function joins, the parent fields first and then the child fields in the same order.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.List;

public class Condition extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(Condition.class);

	private final List<ProfileableField> conditionFields = new ArrayList<ProfileableField>();

	public List<ProfileableField> getConditionFields() {
		return conditionFields;
	}
}
