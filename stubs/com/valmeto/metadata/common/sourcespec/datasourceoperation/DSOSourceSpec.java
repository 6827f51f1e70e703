// Stand-in for the host's source spec metadata: a source spec that reads through a data source operation.
package com.valmeto.metadata.common.sourcespec.datasourceoperation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.sourcespec.SourceSpec;

public class DSOSourceSpec extends SourceSpec {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DSOSourceSpec.class);

	private DataSourceOperation sourceDso;

	public DataSourceOperation getSourceDso() {
		return sourceDso;
	}

	public void setSourceDso(DataSourceOperation sourceDso) {
		this.sourceDso = sourceDso;
	}
}
