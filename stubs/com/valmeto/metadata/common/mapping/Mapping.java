// Stand-in for the host's mapping metadata: a mapping, which the transformation engine runs, with its run-time characteristics.
package com.valmeto.metadata.common.mapping;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.typesystem.typelibrary.TypeLibrary;

import java.util.List;

public class Mapping extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(Mapping.class);

	private String name;
	private TypeLibrary definedLibraries;
	private final List<Characteristic> characteristics = containment();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TypeLibrary getDefinedLibraries() {
		return definedLibraries;
	}

	public void setDefinedLibraries(TypeLibrary definedLibraries) {
		this.definedLibraries = definedLibraries;
	}

	public List<Characteristic> getCharacteristics() {
		return characteristics;
	}
}
