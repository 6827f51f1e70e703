// Stand-in for the host's metadata model: says what a profiled record reads, and the fields it derives from what it reads.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.imf.icore.IMFObject;

import java.util.List;

public abstract class SourceSpec extends IMFObject {
	private static final long serialVersionUID = 1L;

	private final List<DerivedFieldSet> derivedFieldSets = containment();

	/** The rules and expressions applied to the source fields, in the order they were added. */
	public List<DerivedFieldSet> getDerivedFieldSets() {
		return derivedFieldSets;
	}
}
