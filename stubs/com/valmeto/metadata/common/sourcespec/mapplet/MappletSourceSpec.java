// Stand-in for the host's source spec metadata: a source spec that reads the output of a mapplet.
package com.valmeto.metadata.common.sourcespec.mapplet;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.sourcespec.SourceSpec;

public class MappletSourceSpec extends SourceSpec {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(MappletSourceSpec.class);
}
