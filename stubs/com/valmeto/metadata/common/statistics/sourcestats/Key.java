// Stand-in for the host's source statistics metadata: the fields that a key statistics is about.
package com.valmeto.metadata.common.statistics.sourcestats;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import java.util.List;

public class Key extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(Key.class);

	private final List<KeyField> keyFields = containment();

	public List<KeyField> getKeyFields() {
		return keyFields;
	}
}
