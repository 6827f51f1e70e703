// Stand-in for the host's source spec metadata: a field of a canonical data object bound to a rule input.
package com.valmeto.metadata.common.sourcespec.dataobject;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.sourcespec.RuleFieldBinding;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;

public class CDORuleFieldBinding extends RuleFieldBinding {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(CDORuleFieldBinding.class);

	private StructuralFeature sourceOutputFeature;

	public StructuralFeature getSourceOutputFeature() {
		return sourceOutputFeature;
	}

	public void setSourceOutputFeature(StructuralFeature sourceOutputFeature) {
		this.sourceOutputFeature = sourceOutputFeature;
	}
}
