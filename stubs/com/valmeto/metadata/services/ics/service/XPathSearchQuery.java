// Stand-in for the host's catalogue service metadata: a filter of a catalogue search, on the object name ("*" for any) and on the object type (a regular expression over the type's class name).
package com.valmeto.metadata.services.ics.service;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class XPathSearchQuery extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(XPathSearchQuery.class);

	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
