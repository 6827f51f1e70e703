// Stand-in for the host's repository permissions: a user that permissions are granted to, known by name.
package com.valmeto.repository.models.permission;

import java.io.Serializable;

public class Recipient implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public Recipient(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
