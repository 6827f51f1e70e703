package com.valmeto.profiling.services.util;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.sdk.metadata.profiling.ColFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on profile definitions and the sources they read.
 */
public final class ProfileUtil {

	/** The annotation namespace under which the flat file name of a record is kept. */
	private static final String ANNOTATION_NAMESPACE = "com.valmeto.profiling.services";
	private static final String FLAT_FILE_NAME = "flatFileName";

	private ProfileUtil() {
	}

	/** A new identifier of the profile task with the given id. */
	public static ProfileTaskIdentifier getProfileTaskIdentifier(String profileTaskID) {
		ProfileTaskIdentifier identifier = ProfileTaskIdentifier.ICLASS.create();
		identifier.setProfileTaskID(profileTaskID);
		return identifier;
	}

	/** A new identifier of the profile with the given id. */
	public static ProfileIdentifier getProfileIdentifier(String profileID) {
		ProfileIdentifier identifier = ProfileIdentifier.ICLASS.create();
		identifier.setProfileID(profileID);
		return identifier;
	}

	/** A new identifier of the scorecard with the given id. */
	public static ScorecardIdentifier getScorecardIdentifier(String scorecardID) {
		ScorecardIdentifier identifier = (ScorecardIdentifier) ScorecardIdentifier.ICLASS.create();
		identifier.setScorecardId(scorecardID);
		return identifier;
	}

	/**
	 * The columns that a source spec reads, in column order. A table source gives its relational
	 * columns; other kinds of source give none.
	 */
	public static List<ColFeature> getColFeaturesFromSourceSpec(SourceSpec sourceSpec) {
		List<ColFeature> colFeatures = new ArrayList<ColFeature>();
		if (sourceSpec instanceof TableSourceSpec && ((TableSourceSpec) sourceSpec).getSourceTable() != null) {
			for (Column column : ((TableSourceSpec) sourceSpec).getSourceTable().getColumns()) {
				colFeatures.add(new ColFeature(column));
			}
		}
		return colFeatures;
	}

	/**
	 * The name of the source that a source spec reads: the table of a table source, or null for
	 * a source spec without a table, or for none.
	 */
	public static String getSourceName(SourceSpec sourceSpec) {
		if (sourceSpec instanceof TableSourceSpec && ((TableSourceSpec) sourceSpec).getSourceTable() != null) {
			return ((TableSourceSpec) sourceSpec).getSourceTable().getName();
		}
		return null;
	}

	/** The name of the source that a source spec reads; the same as {@link #getSourceName}. */
	public static String getSourceNameFromSourceSpec(SourceSpec sourceSpec) {
		return getSourceName(sourceSpec);
	}

	/**
	 * Whether the fields of a record of this source are named after the source's output fields
	 * (mangled names) rather than after the physical columns. Follows the profiling library's
	 * rule, so that the fields are found again under the names they were created with.
	 */
	public static boolean isUseMangledName(SourceSpec sourceSpec) {
		return ProfileCommonUtility.isUseMangledName(sourceSpec);
	}

	/**
	 * The name of the file that a record's results are exported under: the name set with
	 * {@link #setFlatFileName}, or else the record's name.
	 */
	public static String getFlatFileName(ProfileableRecord record) {
		String name = IMFRuntime.getInstance().getIObjectInfo(record).getAnnotation(ANNOTATION_NAMESPACE, FLAT_FILE_NAME);
		return name != null ? name : record.getName();
	}

	/** Keeps the flat file name on the record, as an annotation of the record. */
	public static void setFlatFileName(ProfileableRecord record, String flatFileName) {
		IMFRuntime.getInstance().getIObjectInfo(record).setAnnotation(ANNOTATION_NAMESPACE, FLAT_FILE_NAME, flatFileName);
	}
}
