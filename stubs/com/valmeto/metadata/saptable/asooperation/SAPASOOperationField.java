// Stand-in for the host's SAP table metadata: a field of an SAP read operation, the SAP table field it reads and the feature it gives.
package com.valmeto.metadata.saptable.asooperation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;

public class SAPASOOperationField extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(SAPASOOperationField.class);

	private String name;
	private SAPField sapField;
	private StructuralFeature feature;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SAPField getSapField() {
		return sapField;
	}

	public void setSapField(SAPField sapField) {
		this.sapField = sapField;
	}

	public StructuralFeature getFeature() {
		return feature;
	}

	public void setFeature(StructuralFeature feature) {
		this.feature = feature;
	}
}
