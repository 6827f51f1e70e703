/*
 * Wraps a RecordFunctionType so that requests for record function results can be keyed and
 * compared by that type alone.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.Objects;

/**
 * Names the kind of record function whose results are asked for.
 */
public class RecordFunctionTypeIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<RecordFunctionTypeIdentifier> ICLASS = new IClass<RecordFunctionTypeIdentifier>(RecordFunctionTypeIdentifier.class);

	private RecordFunctionType recordFunctionType;

	public RecordFunctionType getRecordFunctionType() {
		return recordFunctionType;
	}

	public void setRecordFunctionType(RecordFunctionType recordFunctionType) {
		this.recordFunctionType = recordFunctionType;
	}

	/** Identifiers are equal when they name the same record function type. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof RecordFunctionTypeIdentifier)) {
			return false;
		}
		RecordFunctionTypeIdentifier that = (RecordFunctionTypeIdentifier) other;
		// Enum constants are singletons, so this amounts to an identity test; two identifiers with
		// no type set are equal.
		return Objects.equals(recordFunctionType, that.recordFunctionType);
	}

	@Override
	public int hashCode() {
		// Gives 0 for an unset type. An enum's hash is its identity hash, which can differ from
		// one JVM run to the next, so the value must not be persisted.
		return Objects.hashCode(recordFunctionType);
	}

	@Override
	public String toString() {
		// Prints the constant's name, for example CANDIDATE_KEY_EVALUATION, or "null" when no type
		// is set.
		return String.valueOf(recordFunctionType);
	}
}
