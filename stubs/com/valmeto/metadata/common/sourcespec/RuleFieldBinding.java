// Stand-in for the host's source spec metadata: a source field bound to an input of a rule.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.imf.icore.IMFObject;

public abstract class RuleFieldBinding extends IMFObject {
	private static final long serialVersionUID = 1L;
}
