// Stand-in for the host's source statistics metadata: one value of a statistics key, one entry per key field.
package com.valmeto.metadata.common.statistics.sourcestats;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import java.util.ArrayList;
import java.util.List;

public class KeyValue extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(KeyValue.class);

	private final List<Object> values = new ArrayList<Object>();

	public List<Object> getValues() {
		return values;
	}
}
