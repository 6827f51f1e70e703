package com.valmeto.profiling.services.util.result;

import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.profiling.services.model.ProfileExportContext;
import com.valmeto.profiling.services.model.ProfileExportDetail;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.DomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Summarises the data domain results of a profile task and exports them as a comma-separated file.
 */
public final class ColumnProfileResultsUtil {

	private static final String EXTENSION = ".csv";
	private static final String[] HEADER = {"Source", "Column", "Data domain function", "Value", "Conforming rows",
			"Conforming percent"};

	private ColumnProfileResultsUtil() {
	}

	/**
	 * Collects the data domain results of the given column results: for each column and data
	 * domain function, the data domains (or inferred domain values) with the number and
	 * percentage of conforming rows.
	 * Null results (a task without data domain functions) give an empty summary.
	 */
	public static ProfileDDSummaryInfo getProfileDDSummary(List<FieldRunFunctionResult> fieldRunResults,
			ProfileTask profileTask) {
		ProfileDDSummaryInfo summary = new ProfileDDSummaryInfo(profileTask.getName());
		if (fieldRunResults == null) {
			return summary;
		}
		for (FieldRunFunctionResult fieldRunResult : fieldRunResults) {
			FieldFunctionResult functionResult = fieldRunResult.getFieldFunctionResult();
			if (functionResult == null) {
				continue;
			}
			FieldFunctionView view = (FieldFunctionView) functionResult.getFunctionDefinitionView();
			String sourceName = view.getProfileableFieldView().getRecordName();
			String columnName = view.getProfileableFieldView().getFieldName();
			String functionName = view.getFunctionName();
			for (FieldFunctionResultSummary row : functionResult.getResultRows()) {
				if (row instanceof DataDomainInferenceResultSummary) {
					DataDomainInferenceResultSummary ddRow = (DataDomainInferenceResultSummary) row;
					String value = ddRow.getDataDomain() != null ? ddRow.getDataDomain().getDataDomainName()
							: ddRow.getDataDomainType();
					summary.getRows().add(new ProfileDDSummaryInfo.Row(sourceName, columnName, functionName, value,
							ddRow.getSatisfiedCount(), ddRow.getSatisfiedCountPercent()));
				} else if (row instanceof DomainInferenceResultSummary) {
					DomainInferenceResultSummary domainRow = (DomainInferenceResultSummary) row;
					summary.getRows().add(new ProfileDDSummaryInfo.Row(sourceName, columnName, functionName,
							domainRow.getDomainValue(), domainRow.getSatisfiedCount(),
							domainRow.getSatisfiedCountPercent()));
				}
			}
		}
		return summary;
	}

	/**
	 * Writes the summary as a UTF-8 comma-separated file with a header row, in the context's file
	 * location, named after the context's export file name or else the profile name, with the
	 * extension .csv. Returns the file's name and folder; the job id is the name without extension.
	 */
	public static ProfileExportDetail exportProfileResultsSummary(ProfileExportContext profileExportContext,
			ProfileDDSummaryInfo summary) throws IOException {
		String baseName = profileExportContext.getExportFileName();
		if (baseName == null || baseName.trim().isEmpty()) {
			baseName = summary.getProfileName();
		}
		if (baseName.toLowerCase().endsWith(EXTENSION)) {
			baseName = baseName.substring(0, baseName.length() - EXTENSION.length());
		}
		String fileName = baseName + EXTENSION;
		File folder = new File(profileExportContext.getFileLocation());
		folder.mkdirs();

		Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder, fileName)), "UTF-8");
		try {
			writeLine(writer, HEADER);
			for (ProfileDDSummaryInfo.Row row : summary.getRows()) {
				writeLine(writer, new String[] {row.getSourceName(), row.getColumnName(), row.getFunctionName(),
						row.getValue(), String.valueOf(row.getCount()), String.valueOf((float) row.getPercent())});
			}
		} finally {
			writer.close();
		}

		ProfileExportDetail detail = ProfileExportDetail.ICLASS.create();
		detail.setExportFileName(fileName);
		detail.setExportFilePath(folder.getPath());
		detail.setJobId(baseName);
		return detail;
	}

	private static void writeLine(Writer writer, String[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				writer.write(',');
			}
			writer.write(quote(values[i]));
		}
		writer.write("\r\n");
	}

	/** A value as a CSV field: quoted, with quotes doubled, when it holds a comma, quote or line break. */
	public static String quote(String value) {
		if (value == null) {
			return "";
		}
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return '"' + value.replace("\"", "\"\"") + '"';
	}
}
