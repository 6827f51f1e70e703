package com.valmeto.profiling.services.model;

/** The file format of an export; toString gives the file extension. */
public enum ExportFileFormat {
	CSV("csv");

	private final String extension;

	ExportFileFormat(String extension) {
		this.extension = extension;
	}

	@Override
	public String toString() {
		return extension;
	}
}
