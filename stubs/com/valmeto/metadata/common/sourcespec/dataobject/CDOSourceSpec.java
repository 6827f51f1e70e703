// Stand-in for the host's source spec metadata: a source spec that reads a canonical data object.
package com.valmeto.metadata.common.sourcespec.dataobject;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.canonical.datarecord.CanonicalDataObject;
import com.valmeto.metadata.common.sourcespec.SourceSpec;

public class CDOSourceSpec extends SourceSpec {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(CDOSourceSpec.class);

	private CanonicalDataObject sourceCdo;

	public CanonicalDataObject getSourceCdo() {
		return sourceCdo;
	}

	public void setSourceCdo(CanonicalDataObject sourceCdo) {
		this.sourceCdo = sourceCdo;
	}
}
