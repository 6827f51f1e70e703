// Stand-in for the host's type library: a structured type with its features (fields).
package com.valmeto.metadata.common.typesystem.typelibrary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

public class ComplexType extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ComplexType.class);

	private String name;
	private final List<StructuralFeature> features = containment();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<StructuralFeature> getFeatures() {
		return features;
	}

	public boolean hasFeatures() {
		return !features.isEmpty();
	}
}
