/*
 * Wraps one source ID string so that sources can be compared and used as keys by that ID alone.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.Objects;

/**
 * Names a profiled source by its identity.
 */
public class SourceIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<SourceIdentifier> ICLASS = new IClass<SourceIdentifier>(SourceIdentifier.class);

	private String sourceID;

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	/** Identifiers are equal when they name the same source. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SourceIdentifier)) {
			return false;
		}
		SourceIdentifier that = (SourceIdentifier) other;
		// Equal when both IDs are equal strings or both are null.
		return Objects.equals(sourceID, that.sourceID);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal IDs give equal hashes, and a null ID hashes to 0.
		return Objects.hashCode(sourceID);
	}

	@Override
	public String toString() {
		// Returns "null" rather than throwing when no ID is set.
		return String.valueOf(sourceID);
	}
}
