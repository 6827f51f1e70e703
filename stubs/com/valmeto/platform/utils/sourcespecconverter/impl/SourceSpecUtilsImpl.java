// Stand-in for the host's source spec utilities: makes table source specs and reads the fields that table, data source operation and data object source specs give, with their types mapped to the platform type system.
package com.valmeto.platform.utils.sourcespecconverter.impl;

import com.valmeto.metadata.canonical.datarecord.CanonicalDataObject;
import com.valmeto.metadata.common.core.evaluator.StandardNameUtils;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.sourcespec.RuleOutput;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.directmaps.util.DirectMapUtils;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.SimpleType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.FieldProcessor;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.ProcessorOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.SourceOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;

import java.util.ArrayList;
import java.util.List;

public class SourceSpecUtilsImpl implements SourceSpecUtils {

	@Override
	public SourceSpec createSourceSpec(RelationalRecord relationalRecord) {
		TableSourceSpec spec = (TableSourceSpec) TableSourceSpec.ICLASS.create();
		spec.setSourceTable(relationalRecord);
		return spec;
	}

	/**
	 * Source fields come from the table's columns, the operation's features or the data object's
	 * features; a source spec of another kind gives none. A rule gives its outputs; an expression
	 * set gives one field of its own name.
	 */
	@Override
	public SourceSpecSignature extractSignature(SourceSpec sourceSpec) {
		SourceSpecSignature signature = new SourceSpecSignature();
		if (sourceSpec instanceof TableSourceSpec) {
			RelationalRecord table = ((TableSourceSpec) sourceSpec).getSourceTable();
			if (table == null) {
				throw new IllegalStateException("The table source spec reads no table");
			}
			for (Column column : table.getColumns()) {
				signature.getSourceOutputFields().add(new SourceOutputField(validName(column.getName()),
						column.getName(), toPlatform(column.getType()), column.getPrecision(), column.getScale()));
			}
		} else {
			for (StructuralFeature feature : features(sourceSpec)) {
				signature.getSourceOutputFields().add(new SourceOutputField(validName(feature.getName()),
						feature.getName(), toPlatform(feature.getType()), feature.getPrecision(), feature.getScale()));
			}
		}
		for (DerivedFieldSet set : sourceSpec.getDerivedFieldSets()) {
			FieldProcessor processor = new FieldProcessor(set.getName());
			if (set instanceof RuleBinding) {
				for (RuleOutput output : ((RuleBinding) set).getRuleOutputs()) {
					processor.getOutputFields().add(new ProcessorOutputField(output.getName(),
							toPlatform(output.getType()), output.getPrecision(), output.getScale()));
				}
			} else if (set instanceof ExpressionSet) {
				ExpressionSet expression = (ExpressionSet) set;
				processor.getOutputFields().add(new ProcessorOutputField(expression.getName(),
						toPlatform(expression.getType()), expression.getPrecision(), expression.getScale()));
			}
			signature.getDerivedFieldSets().add(processor);
		}
		return signature;
	}

	private static List<StructuralFeature> features(SourceSpec sourceSpec) {
		List<StructuralFeature> features = new ArrayList<StructuralFeature>();
		if (sourceSpec instanceof DSOSourceSpec) {
			DataSourceOperation operation = ((DSOSourceSpec) sourceSpec).getSourceDso();
			if (operation == null) {
				throw new IllegalStateException("The source spec reads no data source operation");
			}
			for (ComplexType type : operation.getOwnedCapabilityTypes()) {
				features.addAll(type.getFeatures());
			}
		} else if (sourceSpec instanceof CDOSourceSpec) {
			CanonicalDataObject dataObject = ((CDOSourceSpec) sourceSpec).getSourceCdo();
			if (dataObject == null || dataObject.getDataObject() == null) {
				throw new IllegalStateException("The source spec reads no data object");
			}
			ComplexType type = dataObject.getDataObject().getDataObjectType();
			if (type != null) {
				features.addAll(type.getFeatures());
			}
		}
		return features;
	}

	private static String validName(String name) {
		StringBuilder buffer = new StringBuilder();
		StandardNameUtils.sanitizeName(RelationalRecord.Properties.NAME, name, buffer);
		return buffer.toString();
	}

	/** The platform type that holds the values of a native or platform type. */
	private static Type toPlatform(Type type) {
		if (type instanceof SimpleType) {
			type = ((SimpleType) type).getDataType();
		}
		if (!(type instanceof DataType)) {
			return type;
		}
		DataType dataType = (DataType) type;
		return DirectMapUtils.INSTANCE.findBestDataType(dataType.getTypeSystem(), dataType, Platform.typesystem);
	}
}
