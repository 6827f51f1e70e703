// Stand-in for the host's catalogue service metadata: the options of a catalogue request: a filter on the objects and whether their parents and children come with them.
package com.valmeto.metadata.services.ics.service;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class CommonOptions extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(CommonOptions.class);

	private XPathSearchQuery filter;
	private boolean includeParents;
	private boolean includeChildren;

	public XPathSearchQuery getFilter() {
		return filter;
	}

	public void setFilter(XPathSearchQuery filter) {
		this.filter = filter;
	}

	public boolean isIncludeParents() {
		return includeParents;
	}

	public void setIncludeParents(boolean includeParents) {
		this.includeParents = includeParents;
	}

	public boolean isIncludeChildren() {
		return includeChildren;
	}

	public void setIncludeChildren(boolean includeChildren) {
		this.includeChildren = includeChildren;
	}
}
