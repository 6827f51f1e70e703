// Stand-in for the host's SAP table metadata: the operation that reads SAP tables, with its fields.
package com.valmeto.metadata.saptable.asooperation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;

import java.util.List;

public class ReadSAPASOOperation extends DataSourceOperation {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ReadSAPASOOperation.class);

	private final List<SAPASOOperationField> sapASOOperationFields = containment();

	public List<SAPASOOperationField> getSapASOOperationFields() {
		return sapASOOperationFields;
	}
}
