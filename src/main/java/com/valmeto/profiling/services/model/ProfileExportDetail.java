/*
 * Holds an export's file name, file path and job id as three strings with plain accessors. Nothing
 * here ties them together or checks them, so any of them may be null.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * Where an export writes its file (name and folder), and the id of its job.
 */
public class ProfileExportDetail extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileExportDetail> ICLASS = new IClass<ProfileExportDetail>(ProfileExportDetail.class);

	private String exportFileName;
	/**
	 * Path and name are kept apart, and nothing here fixes whether the path includes the name.
	 */
	private String exportFilePath;
	private String jobId;

	public String getExportFileName() {
		return exportFileName;
	}

	public void setExportFileName(String exportFileName) {
		this.exportFileName = exportFileName;
	}

	public String getExportFilePath() {
		return exportFilePath;
	}

	public void setExportFilePath(String exportFilePath) {
		this.exportFilePath = exportFilePath;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
}
