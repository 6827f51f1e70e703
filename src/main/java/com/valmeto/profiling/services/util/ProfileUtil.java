package com.valmeto.profiling.services.util;

import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.sdk.metadata.profiling.ColFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on profile definitions and the sources they read.
 */
public final class ProfileUtil {

	private ProfileUtil() {
	}

	/**
	 * The columns that a source spec reads, in column order. A table source gives its relational
	 * columns; other kinds of source give none.
	 */
	public static List<ColFeature> getColFeaturesFromSourceSpec(SourceSpec sourceSpec) {
		List<ColFeature> colFeatures = new ArrayList<ColFeature>();
		if (sourceSpec instanceof TableSourceSpec) {
			for (Column column : ((TableSourceSpec) sourceSpec).getSourceTable().getColumns()) {
				colFeatures.add(new ColFeature(column));
			}
		}
		return colFeatures;
	}
}
