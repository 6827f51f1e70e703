package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * The status of an export job, with the error message of a failed one.
 */
public class ExportStatus extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ExportStatus> ICLASS = new IClass<ExportStatus>(ExportStatus.class);

	private Status status;
	private String errorMessage;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
