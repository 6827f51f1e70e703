// Stand-in for the host's profile model: how a key of a profiled record came to be.
package com.valmeto.metadata.profile;

public enum Type {
	DOCUMENTED, COMMITED, USER_DEFINED
}
