// Stand-in for the host's source spec metadata: fields that a source spec derives from its source fields.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.imf.icore.IMFObject;

public abstract class DerivedFieldSet extends IMFObject {
	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
