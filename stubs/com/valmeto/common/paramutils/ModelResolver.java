// Stand-in for the host's parameter utilities: resolves the model references of a source spec.
package com.valmeto.common.paramutils;

import com.valmeto.metadata.common.sourcespec.SourceSpec;

public interface ModelResolver {
	/** Throws when the object the source spec reads is missing. */
	void resolve(SourceSpec sourceSpec) throws ModelResolverException;
}
