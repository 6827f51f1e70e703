// Stand-in for the host's publishing library: makes an empty document of a format.
package com.valmeto.tools.export;

import java.util.Locale;

public final class PublishDocumentFactory {
	private PublishDocumentFactory() {
	}

	/**
	 * A new document of the format; only "xlsx" (an {@link ExcelDocument}) is made here. The pages
	 * hand over text already formatted for the locale, and the flag selects nothing in this
	 * stand-in, so neither changes the document.
	 */
	public static PublishDocument getDocument(String format, Locale locale, boolean flag) {
		if (PublishDocument.EXCEL_FORMAT_XLSX.equalsIgnoreCase(format)) {
			return new ExcelDocument();
		}
		throw new IllegalArgumentException("Unsupported publish format: " + format);
	}
}
