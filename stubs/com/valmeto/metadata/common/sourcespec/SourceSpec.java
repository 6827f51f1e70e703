// Stand-in for the host's metadata model: says what a profiled record reads.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.imf.icore.IMFObject;

public abstract class SourceSpec extends IMFObject {
	private static final long serialVersionUID = 1L;
}
