// Stand-in for the host's relational catalogue metadata: the options of a catalogue search for relational objects.
package com.valmeto.metadata.relational.service;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.services.ics.service.CommonOptions;

public class RelationalOptions extends CommonOptions {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(RelationalOptions.class);

	private boolean compareToIgnoreCase;

	public boolean isCompareToIgnoreCase() {
		return compareToIgnoreCase;
	}

	public void setCompareToIgnoreCase(boolean compareToIgnoreCase) {
		this.compareToIgnoreCase = compareToIgnoreCase;
	}
}
