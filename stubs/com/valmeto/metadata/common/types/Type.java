// Stand-in for the host's metadata model: anything that has a type name.
package com.valmeto.metadata.common.types;

public interface Type {
	String getName();
}
