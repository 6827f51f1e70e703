/*
 * Wraps an ExportFileFormat in a model object so the format can travel where model objects are
 * expected; ModelIFactory.createExportFormat makes instances.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * The file format of an export.
 */
public class ExportFormat extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ExportFormat> ICLASS = new IClass<ExportFormat>(ExportFormat.class);

	/**
	 * Null until set, since nothing gives it a default.
	 */
	private ExportFileFormat exportFileFormat;

	public ExportFileFormat getExportFileFormat() {
		return exportFileFormat;
	}

	public void setExportFileFormat(ExportFileFormat exportFileFormat) {
		this.exportFileFormat = exportFileFormat;
	}
}
