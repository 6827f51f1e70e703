package com.valmeto.profiling.services.apiimpl.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Works on the parts of an xlsx workbook (Office Open XML, a zip archive of XML parts).
 */
public final class OpenXMLFormatUtil {
	private OpenXMLFormatUtil() {
	}

	/**
	 * Copies a workbook to out, with some sheet parts replaced by sheets written separately (for
	 * instance by {@link SpreadsheetWriter}). All other parts are copied unchanged, in their order.
	 * out is finished as a zip archive but not closed.
	 * 
	 * @param workbook the xlsx file to copy
	 * @param sheetFiles the files holding the new sheet parts
	 * @param sheetEntryNames the names of the parts they replace, such as "xl/worksheets/sheet2.xml",
	 *            in the order of sheetFiles
	 * @param out where the new workbook goes
	 */
	public static void substitute(File workbook, List<File> sheetFiles, List<String> sheetEntryNames, OutputStream out)
			throws IOException {
		Map<String, File> replacements = new HashMap<String, File>();
		for (int i = 0; i < sheetEntryNames.size(); i++) {
			replacements.put(sheetEntryNames.get(i), sheetFiles.get(i));
		}
		ZipFile zip = new ZipFile(workbook);
		try {
			ZipOutputStream zipOut = new ZipOutputStream(out);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File replacement = replacements.get(entry.getName());
				InputStream in = replacement != null ? new FileInputStream(replacement) : zip.getInputStream(entry);
				try {
					zipOut.putNextEntry(new ZipEntry(entry.getName()));
					copy(in, zipOut);
					zipOut.closeEntry();
				} finally {
					in.close();
				}
			}
			zipOut.finish();
		} finally {
			zip.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
