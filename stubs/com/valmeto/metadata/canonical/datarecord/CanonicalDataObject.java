// Stand-in for the host's data object metadata: a canonical data object, a data object as the tools model it.
package com.valmeto.metadata.canonical.datarecord;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class CanonicalDataObject extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(CanonicalDataObject.class);

	private DataObject dataObject;

	public DataObject getDataObject() {
		return dataObject;
	}

	public void setDataObject(DataObject dataObject) {
		this.dataObject = dataObject;
	}
}
