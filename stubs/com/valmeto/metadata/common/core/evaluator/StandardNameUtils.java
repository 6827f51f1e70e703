// Stand-in for the host's metadata model: the rule for valid object names. A valid name starts with a letter or underscore and holds only letters, digits and underscores.
package com.valmeto.metadata.common.core.evaluator;

public final class StandardNameUtils {
	private StandardNameUtils() {
	}

	/**
	 * Appends to the buffer the name made valid for the given property: every other character becomes
	 * an underscore, and a name that does not start with a letter or underscore gets one in front.
	 * Returns whether the name had to change.
	 */
	public static boolean sanitizeName(Object property, String name, StringBuilder buffer) {
		if (name == null || name.length() == 0) {
			buffer.append('_');
			return true;
		}
		boolean changed = false;
		char first = name.charAt(0);
		if (!Character.isLetter(first) && first != '_') {
			buffer.append('_');
			changed = true;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_') {
				buffer.append(c);
			} else {
				buffer.append('_');
				changed = true;
			}
		}
		return changed;
	}
}
