// Stand-in for the host's repository permissions: what a user may do with an object.
package com.valmeto.repository.models.permission;

public enum Permission {
	READ, WRITE, EXECUTE, GRANT
}
