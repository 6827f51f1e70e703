// Stand-in for the host's source spec metadata: a field of a data source operation bound to a rule input.
package com.valmeto.metadata.common.sourcespec.datasourceoperation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.sourcespec.RuleFieldBinding;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;

public class DSORuleFieldBinding extends RuleFieldBinding {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DSORuleFieldBinding.class);

	private StructuralFeature sourceOutputFeature;

	public StructuralFeature getSourceOutputFeature() {
		return sourceOutputFeature;
	}

	public void setSourceOutputFeature(StructuralFeature sourceOutputFeature) {
		this.sourceOutputFeature = sourceOutputFeature;
	}
}
