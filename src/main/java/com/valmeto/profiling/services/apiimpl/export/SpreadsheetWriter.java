package com.valmeto.profiling.services.apiimpl.export;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.util.CellReference;

/**
 * Writes one worksheet part of an xlsx workbook (a SpreadsheetML worksheet) as text, row by row, so
 * that a large sheet is never held in memory. Cells hold inline strings and the index of a cell
 * style of the workbook. Values are written as given: callers escape XML characters themselves.
 */
public class SpreadsheetWriter {
	private final Writer out;
	private final String xmlEncoding;
	private int rowIndex;

	/**
	 * @param out where the worksheet text goes
	 * @param xmlEncoding the encoding named in the XML declaration, which must be that of out
	 */
	public SpreadsheetWriter(Writer out, String xmlEncoding) {
		this.out = out;
		this.xmlEncoding = xmlEncoding;
	}

	/**
	 * Starts the sheet.
	 * 
	 * @param defaultRowSize the height of a row in points
	 * @param freezeRow the number of top rows that stay in view when scrolling; 0 freezes none
	 * @param columnWidthMap the width, in characters, of columns by their number counted from 1
	 *            (2 is column B); columns not named keep the default width
	 */
	public void beginSheet(int defaultRowSize, int freezeRow, Map<Integer, Integer> columnWidthMap) throws IOException {
		out.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>\n");
		out.write("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">\n");
		out.write("<sheetViews><sheetView workbookViewId=\"0\">");
		if (freezeRow > 0) {
			out.write("<pane ySplit=\"" + freezeRow + "\" topLeftCell=\"A" + (freezeRow + 1)
					+ "\" activePane=\"bottomLeft\" state=\"frozen\"/>");
		}
		out.write("</sheetView></sheetViews>\n");
		out.write("<sheetFormatPr defaultRowHeight=\"" + defaultRowSize + "\"/>\n");
		if (columnWidthMap != null && !columnWidthMap.isEmpty()) {
			// Excel wants the columns in ascending order.
			out.write("<cols>");
			for (Map.Entry<Integer, Integer> column : new TreeMap<Integer, Integer>(columnWidthMap).entrySet()) {
				out.write("<col min=\"" + column.getKey() + "\" max=\"" + column.getKey() + "\" width=\""
						+ column.getValue() + "\" customWidth=\"1\"/>");
			}
			out.write("</cols>\n");
		}
		out.write("<sheetData>\n");
	}

	/** Starts the row with the given index, counted from 0. */
	public void insertRow(int rowIndex) throws IOException {
		this.rowIndex = rowIndex;
		out.write("<row r=\"" + (rowIndex + 1) + "\">\n");
	}

	/** Starts the row with the given index, counted from 0, one outline level below the rows around it. */
	public void insertGroupedRow(int rowIndex) throws IOException {
		this.rowIndex = rowIndex;
		out.write("<row r=\"" + (rowIndex + 1) + "\" outlineLevel=\"1\">\n");
	}

	/**
	 * Writes a cell of the current row.
	 * 
	 * @param colIndex the column, counted from 0
	 * @param value the text, already XML-escaped
	 * @param styleIndex the index of the cell style in the workbook
	 */
	public void createCell(int colIndex, String value, int styleIndex) throws IOException {
		String ref = CellReference.convertNumToColString(colIndex) + (rowIndex + 1);
		out.write("<c r=\"" + ref + "\" t=\"inlineStr\" s=\"" + styleIndex + "\">");
		out.write("<is><t xml:space=\"preserve\">" + value + "</t></is></c>");
	}

	public void endRow() throws IOException {
		out.write("</row>\n");
	}

	public void endSheet() throws IOException {
		out.write("</sheetData>\n</worksheet>\n");
	}
}
