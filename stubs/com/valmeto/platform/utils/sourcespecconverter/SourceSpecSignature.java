// Stand-in for the host's source spec utilities: the fields a source spec gives: the source fields it reads and, for each rule or expression it applies, the fields that produce them. Field types are platform types.
package com.valmeto.platform.utils.sourcespecconverter;

import com.valmeto.metadata.common.types.Type;

import java.util.LinkedHashSet;
import java.util.Set;

public class SourceSpecSignature {
	private final Set<SourceOutputField> sourceOutputFields = new LinkedHashSet<SourceOutputField>();
	private final Set<FieldProcessor> derivedFieldSets = new LinkedHashSet<FieldProcessor>();

	/** The source fields, in source order. */
	public Set<SourceOutputField> getSourceOutputFields() {
		return sourceOutputFields;
	}

	/** The rules and expressions, in the order the source spec applies them. */
	public Set<FieldProcessor> getDerivedFieldSets() {
		return derivedFieldSets;
	}

	/** A field with a type, precision and scale. */
	public abstract static class TypedField {
		private final String name;
		private final Type type;
		private final long precision;
		private final int scale;

		protected TypedField(String name, Type type, long precision, int scale) {
			this.name = name;
			this.type = type;
			this.precision = precision;
			this.scale = scale;
		}

		public String getName() {
			return name;
		}

		public Type getType() {
			return type;
		}

		public long getPrecision() {
			return precision;
		}

		public int getScale() {
			return scale;
		}
	}

	/** A field that the source spec reads. Its name is valid in the tools; its physical name is the source's own. */
	public static final class SourceOutputField extends TypedField {
		private final String physicalName;

		public SourceOutputField(String name, String physicalName, Type type, long precision, int scale) {
			super(name, type, precision, scale);
			this.physicalName = physicalName;
		}

		public String getPhysicalName() {
			return physicalName;
		}
	}

	/** A field that a rule or expression produces. */
	public static final class ProcessorOutputField extends TypedField {
		public ProcessorOutputField(String name, Type type, long precision, int scale) {
			super(name, type, precision, scale);
		}
	}

	/** A rule or expression of the source spec, with the fields it produces. */
	public static final class FieldProcessor {
		private final String name;
		private final Set<ProcessorOutputField> outputFields = new LinkedHashSet<ProcessorOutputField>();

		public FieldProcessor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Set<ProcessorOutputField> getOutputFields() {
			return outputFields;
		}
	}
}
