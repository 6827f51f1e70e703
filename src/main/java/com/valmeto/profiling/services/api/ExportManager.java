/*
 * Declares the export side of the profiling service. One group of methods writes profile results
 * to files and returns a ProfileExportDetail; the others report on a running export or abort it.
 * The getFieldResults overloads read column function results without exporting them. The target
 * connection is set through this interface as well, and its setter can throw
 * InvalidConnectionException.
 */
package com.valmeto.profiling.services.api;

import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.profile.ProfileDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ExportFormat;
import com.valmeto.profiling.services.model.ExportStatus;
import com.valmeto.profiling.services.model.ProfileExportContext;
import com.valmeto.profiling.services.model.ProfileExportDetail;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;

import java.util.List;

/**
 * Exports profile results to files: drilldown rows, value frequencies and column profile workbooks.
 */
public interface ExportManager {

	void setTargetConnection(TargetConnectInfo targetConnection) throws InvalidConnectionException;

	/** Sets the folder that export files are written to. */
	void setProfileResultsExportPath(String profileResultsExportPath);

	/**
	 * Takes a request id and returns nothing, whereas abortExport and getExportStatus take a job
	 * identifier and return an ExportStatus.
	 */
	void abortRequest(String requestId);

	ExportStatus abortExport(String jobIdentifier);

	ExportStatus getExportStatus(String jobIdentifier);

	ProfileExportDetail exportDrilldownResults(AbstractResultsDrilldownFilter exportFilter, String fileName,
			ExportFormat exportFormat, CodePage codePageId, boolean includeHeader)
			throws InsufficientConnectionPermissionException, InvalidOperationException;

	/**
	 * The two overloads differ only in the source of the export: a ProfileDefinition or a single
	 * ProfileTask. Both declare plain Exception, so callers must catch broadly.
	 */
	ProfileExportDetail exportProfileResultsSummary(ProfileExportContext profileExportContext,
			ProfileDefinition profileDefinition) throws Exception;

	ProfileExportDetail exportProfileResultsSummary(ProfileExportContext profileExportContext, ProfileTask profileTask)
			throws Exception;

	/**
	 * Scoped to one task and one profileable record, with a flag for purging previous results and
	 * a summary-detail filter.
	 */
	ProfileExportDetail exportSummaryDataToExcel(ProfileTaskIdentifier profileTaskIdentifier,
			ProfileableRecord profileableRecord, ProfileExportContext profileExportContext,
			CodePage exportFileCodePage, boolean isPurgePreviousResults, ResultsSummaryDetailFilter exportFilter)
			throws InsufficientConnectionPermissionException, InvalidOperationException;

	/**
	 * Unlike the other file exports, it declares no checked exception.
	 */
	ProfileExportDetail exportAllVFProfileResults(ResultsSummaryDetailFilter exportFilter,
			ProfileTaskIdentifier profileTaskIdentifier, String fileName, ExportFormat exportFormat,
			CodePage codePageId, boolean includeHeader);

	ProfileExportDetail exportSummaryDetailResults(ResultsSummaryDetailFilter exportFilter, String fileName,
			ExportFormat exportFormat, CodePage codePageId, boolean includeHeader)
			throws InsufficientConnectionPermissionException, InvalidOperationException;

	/**
	 * Same signature as ProfileResultManager.getFieldResults, which the example calls.
	 */
	List<FieldRunFunctionResult> getFieldResults(ProfileTaskIdentifier profileTaskIdentifier,
			List<ProfileableField> fields);

	/**
	 * Selects by whole records plus a list of function names instead of by individual fields.
	 */
	List<FieldRunFunctionResult> getFieldResults(ProfileTaskIdentifier profileTaskIdentifier,
			List<ProfileableRecord> profileableRecords, List<String> functionNames);

	List<FieldRunFunctionResult> getProfileDDResults(ProfileTask profileTask) throws Exception;
}
