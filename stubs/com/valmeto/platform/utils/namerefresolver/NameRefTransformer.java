// Stand-in for the host's name resolver: resolves the name references of metadata objects.
package com.valmeto.platform.utils.namerefresolver;

import java.util.List;

public interface NameRefTransformer {
	/** Resolves the references in the given objects and in everything they hold. */
	void resolveNames(List<Object> objects) throws NameResolutionException;
}
