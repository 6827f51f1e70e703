// Stand-in for the host's mapping metadata: a run-time setting attached to a mapping.
package com.valmeto.metadata.common.mapping;

import com.valmeto.imf.icore.IMFObject;

public abstract class Characteristic extends IMFObject {
	private static final long serialVersionUID = 1L;
}
