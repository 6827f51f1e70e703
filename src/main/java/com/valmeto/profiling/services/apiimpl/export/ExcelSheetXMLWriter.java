/*
 * Streams one worksheet's rows as XML through a spreadsheet writer, framing every row with a blank
 * cell on each side so that data sits in columns 1 to colCount. startWritingXML must be called
 * first, because it creates the writer and fixes the column count. The add methods then append
 * rows in order, each using the next rowNum, and endWritingXML closes the sheet after one trailing
 * blank row. Header and data rows get one PublishStyle per column from a RowStyle subclass; each
 * style's enum name is looked up in the styles map to get the cell style index. The shared
 * isBanded flag alternates data-row shading, and every header clears it.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.tools.export.visualdesign.PublishStyle;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/*
 * Methods for dealing with Sheet XML to simplify export logic
 */
public class ExcelSheetXMLWriter {
	/**
	 * Encoding handed to the spreadsheet writer when startWritingXML creates it.
	 */
	private String xmlEncoding;
	/**
	 * Passed unchanged as the first argument of beginSheet.
	 */
	public static final int DEFAULT_ROW_SIZE = 15;
	/**
	 * Zero-based index of the next row to write. Each add method uses it and then increments it
	 * once per row, so after startWritingXML and one addSheetHeader it is 3.
	 */
	private int rowNum = 0;
	/**
	 * Number of data columns. Every row spans colCount+2 cells because column 0 and column
	 * colCount+1 are blank margins.
	 */
	private int colCount = 0;
	private SpreadsheetWriter sw = null;
	/**
	 * Shading state for the next data row. It is false after any header and flips after each
	 * addTableRow, so the first, third and fifth rows under a header are unbanded and the second
	 * and fourth are banded.
	 */
	private boolean isBanded = false;
	/**
	 * Must hold an entry for every style name used, including Publish_BlankCell; a missing key
	 * makes get return null and the following getIndex call throw.
	 */
	private Map<String, XSSFCellStyle> styles;
	
	public ExcelSheetXMLWriter(String xmlEncoding, Map<String, XSSFCellStyle> styles) {
		this.xmlEncoding = xmlEncoding;
		this.styles = styles;
	}
	
	/**
	 * Reports how many rows have been written so far, which is also the index the next row will
	 * get.
	 */
	public int getRowNum() {
		return rowNum;
	}
	
	/**
	 * Must run before any other write method, because the writer field stays null until here;
	 * freezeRow and columnWidthMap go straight to beginSheet.
	 */
	public void startWritingXML(Writer out, int colCount, int freezeRow, Map<Integer, Integer>columnWidthMap) throws IOException {
		sw = new SpreadsheetWriter(out, xmlEncoding);
		this.colCount = colCount;
		sw.beginSheet(DEFAULT_ROW_SIZE, freezeRow, columnWidthMap);
	}
	
	/**
	 * Writes two blank spacer rows and then one primary-header row. values needs at least colCount
	 * entries, with entry i-1 going to cell i.
	 */
	public void addSheetHeader(String[] values) throws IOException {
		addBlankRow();
		addBlankRow();
		TableHeaderStyle ths = new TableHeaderStyle(colCount);
		
		String[] chsStyles = convertStylesToStrings(ths.getStyles());

		sw.insertRow(rowNum++);
		// Left margin cell; the matching right margin goes in column colCount+1 after the loop.
		createBlankCell(0, styles);
		for (int i = 1; i <= colCount; i++) {
			sw.createCell(i, values[i - 1], styles.get(chsStyles[i - 1]).getIndex());
		}
		createBlankCell(colCount+1, styles);
		sw.endRow();
		// A header always restarts banding, so the first data row below it is unbanded.
		isBanded = false;
	}
	
	/**
	 * Same layout as addSheetHeader, but styled with the secondary-header set and with at most one
	 * leading blank row, which addBlankRow controls.
	 */
	public void addColumnHeader(String[] values, boolean addBlankRow) throws IOException {
		if (addBlankRow) {
			addBlankRow();
		}
		ColumnHeaderStyle chs = new ColumnHeaderStyle(colCount);
		
		String[] chsStyles = convertStylesToStrings(chs.getStyles());

		sw.insertRow(rowNum++);
		createBlankCell(0, styles);
		for (int i = 1; i <= colCount; i++) {
			sw.createCell(i, values[i - 1], styles.get(chsStyles[i - 1]).getIndex());
		}
		createBlankCell(colCount+1, styles);
		sw.endRow();
		isBanded = false;
	}
	
	/**
	 * Identical to addColumnHeader except that it uses the primary-header styles that
	 * addSheetHeader also uses.
	 */
	public void addTableHeader(String[] values, boolean addBlankRow) throws IOException {
		if (addBlankRow) {
			addBlankRow();
		}
		TableHeaderStyle chs = new TableHeaderStyle(colCount);
		
		String[] chsStyles = convertStylesToStrings(chs.getStyles());

		sw.insertRow(rowNum++);
		createBlankCell(0, styles);
		for (int i = 1; i <= colCount; i++) {
			sw.createCell(i, values[i - 1], styles.get(chsStyles[i - 1]).getIndex());
		}
		createBlankCell(colCount+1, styles);
		sw.endRow();
		isBanded = false;
	}
	
	/**
	 * Fills every cell from 0 to colCount+1 with the blank style so the spacer row is as wide as
	 * the framed rows; it leaves isBanded untouched.
	 */
	public void addBlankRow() throws IOException {
		sw.insertRow(rowNum++);
		for (int i = 0; i <= colCount+1; i++) {
			createBlankCell(i, styles);
		}
		sw.endRow();
	}
	
	/**
	 * Writes one data row through insertGroupedRow rather than insertRow. isLastRow switches the
	 * cells to their bottom-edge styles, and banding follows the isBanded value read before it is
	 * flipped at the end.
	 */
	public void addTableRow(String[] values, boolean isLastRow) throws IOException {
		TableRowStyle chs = new TableRowStyle(colCount, isBanded, isLastRow);
		
		String[] chsStyles = convertStylesToStrings(chs.getStyles());

		sw.insertGroupedRow(rowNum++);
		createBlankCell(0, styles);
		for (int i = 1; i <= colCount; i++) {
			sw.createCell(i, values[i - 1], styles.get(chsStyles[i - 1]).getIndex());
		}
		createBlankCell(colCount+1, styles);
		sw.endRow();
		isBanded = !isBanded;
	}
	
	private void createBlankCell(int cellNumber, Map<String, XSSFCellStyle> styles) throws IOException {
		sw.createCell(cellNumber, "", styles.get(PublishStyle.Publish_BlankCell.name()).getIndex());
	}
	
	/**
	 * Appends the trailing blank row before endSheet, so this must be the last call; no rows can
	 * be added afterwards.
	 */
	public void endWritingXML() throws IOException {
		addBlankRow();
		sw.endSheet();
	}
	
	/**
	 * Maps each enum constant to its name() so the result can key the styles map; the output keeps
	 * the input's length and order.
	 */
	private String[] convertStylesToStrings(PublishStyle[] styles) {
		String[] styleStrings = new String[styles.length];
		for (int i = 0; i < styles.length; i++) {
			styleStrings[i] = styles[i].name();
		}
		return styleStrings;
	}
	
	/**
	 * Chooses one PublishStyle per data column from the column's position, with subclasses
	 * supplying the concrete style for each position.
	 */
	private abstract class RowStyle {
		private int columnSpan;
		private boolean showBorders = true;
		
		public RowStyle(int columnSpan) {
			this.columnSpan = columnSpan;
		}
		
		public void setShowBorders(boolean showBorders) {
			this.showBorders = showBorders;
		}
		
		/**
		 * With one column the single-cell style is used. Otherwise, with borders on (the default),
		 * column 0 gets the left style, the last column gets the right style and the rest get the
		 * middle style, so a span of 4 yields left, middle, middle, right. With borders off, every
		 * column gets the borderless style, and a span of 0 yields an empty array.
		 */
		public PublishStyle[] getStyles() {
			PublishStyle[] styles = new PublishStyle[columnSpan];
			if (columnSpan == 1) {
				styles[0] = getSingleCellStyle();
			} else {
				for (int i = 0; i < columnSpan; i++) {
					PublishStyle style = PublishStyle.Publish_BlankCell;
					if (showBorders) {
						if (i == 0) {
							style = getLeftCellStyle();
						} else if (i == columnSpan - 1) {
							style = getRightCellStyle();
						} else if (i < columnSpan) {
							style = getMiddleCellStyle();
						}
					} else {
						style = getBorderlessCellStyle();
					}
					styles[i] = style;
				}
			}
			return styles;
		}
		
		protected abstract PublishStyle getBorderlessCellStyle();
		protected abstract PublishStyle getSingleCellStyle();
		protected abstract PublishStyle getLeftCellStyle();
		protected abstract PublishStyle getMiddleCellStyle();
		protected abstract PublishStyle getRightCellStyle();
	}
		
	/**
	 * Primary-header style set used by addSheetHeader and addTableHeader.
	 */
	private class TableHeaderStyle extends RowStyle {
		public TableHeaderStyle(int columnSpan) {
			super(columnSpan);
		}
		
		@Override
		protected PublishStyle getBorderlessCellStyle() {
			return PublishStyle.Publish_PrimaryHeader;
		}
		
		@Override
		protected PublishStyle getSingleCellStyle() {
			return PublishStyle.Publish_PrimaryHeader_SingleCell;
		}
		
		@Override
		protected PublishStyle getLeftCellStyle() {
			return PublishStyle.Publish_PrimaryHeader_LeftCell;
		}

		@Override
		protected PublishStyle getMiddleCellStyle() {
			return PublishStyle.Publish_PrimaryHeader_MiddleCell;
		}

		@Override
		protected PublishStyle getRightCellStyle() {
			return PublishStyle.Publish_PrimaryHeader_RightCell;
		}
	}

	/**
	 * Secondary-header style set used by addColumnHeader.
	 */
	private class ColumnHeaderStyle extends RowStyle {
		public ColumnHeaderStyle(int columnSpan) {
			super(columnSpan);
		}

		@Override
		protected PublishStyle getBorderlessCellStyle() {
			return PublishStyle.Publish_SecondaryHeader;
		}
		
		@Override
		protected PublishStyle getSingleCellStyle() {
			return PublishStyle.Publish_SecondaryHeader_SingleCell;
		}
		
		@Override
		protected PublishStyle getLeftCellStyle() {
			return PublishStyle.Publish_SecondaryHeader_LeftCell;
		}

		@Override
		protected PublishStyle getMiddleCellStyle() {
			return PublishStyle.Publish_SecondaryHeader_MiddleCell;
		}

		@Override
		protected PublishStyle getRightCellStyle() {
			return PublishStyle.Publish_SecondaryHeader_RightCell;
		}
	}
	
	/**
	 * Data-row style set whose choice also depends on the banding and last-row flags given at
	 * construction.
	 */
	private class TableRowStyle extends RowStyle {
		private boolean isBanded;
		private boolean isLastRow;
		/**
		 * Always true here, so banding is decided by isBanded alone.
		 */
		private boolean showBanding = true;
		
		public TableRowStyle(int columnSpan, boolean isBanded, boolean isLastRow) {
			super(columnSpan);
			this.isBanded = isBanded;
			this.isLastRow = isLastRow;
		}

		@Override
		protected PublishStyle getBorderlessCellStyle() {
			return getPublishCellStyle(PublishStyle.Publish_TableCellText, PublishStyle.Publish_TableCellText, 
					PublishStyle.Publish_TableCellText, PublishStyle.Publish_TableCellText,
					PublishStyle.Publish_TableCellLinkText, PublishStyle.Publish_TableCellLinkText, 
					PublishStyle.Publish_TableCellLinkText, PublishStyle.Publish_TableCellLinkText);
		}
		
		/**
		 * A single-column row gets the same style whether banded or not; only the last-row flag
		 * changes it.
		 */
		@Override
		protected PublishStyle getSingleCellStyle() {
			return getPublishCellStyle(PublishStyle.Publish_TableCellText_SingleCell, PublishStyle.Publish_TableCellText_SingleCell, 
					PublishStyle.Publish_TableCellText_SingleBottomCell, PublishStyle.Publish_TableCellText_SingleBottomCell,
					PublishStyle.Publish_TableCellLinkText_SingleCell, PublishStyle.Publish_TableCellLinkText_SingleCell, 
					PublishStyle.Publish_TableCellLinkText_SingleBottomCell, PublishStyle.Publish_TableCellLinkText_SingleBottomCell);
		}
		
		@Override
		protected PublishStyle getLeftCellStyle() {
			return getPublishCellStyle(PublishStyle.Publish_TableCellText_LeftCell, PublishStyle.Publish_TableCellText_LeftCell_Banded, 
					PublishStyle.Publish_TableCellText_LeftBottomCell, PublishStyle.Publish_TableCellText_LeftBottomCell_Banded,
					PublishStyle.Publish_TableCellLinkText_LeftCell, PublishStyle.Publish_TableCellLinkText_LeftCell_Banded, 
					PublishStyle.Publish_TableCellLinkText_LeftBottomCell, PublishStyle.Publish_TableCellLinkText_LeftBottomCell_Banded);
		}
		
		@Override
		protected PublishStyle getMiddleCellStyle() {
			return getPublishCellStyle(PublishStyle.Publish_TableCellText, PublishStyle.Publish_TableCellText_Banded, 
					PublishStyle.Publish_TableCellText_MiddleBottomCell, PublishStyle.Publish_TableCellText_MiddleBottomCell_Banded,
					PublishStyle.Publish_TableCellLinkText, PublishStyle.Publish_TableCellLinkText_Banded, 
					PublishStyle.Publish_TableCellLinkText_MiddleBottomCell, PublishStyle.Publish_TableCellLinkText_MiddleBottomCell_Banded);
		}
		
		@Override
		protected PublishStyle getRightCellStyle() {
			return getPublishCellStyle(PublishStyle.Publish_TableCellText_RightCell, PublishStyle.Publish_TableCellText_RightCell_Banded, 
					PublishStyle.Publish_TableCellText_RightBottomCell, PublishStyle.Publish_TableCellText_RightBottomCell_Banded,
					PublishStyle.Publish_TableCellLinkText_RightCell, PublishStyle.Publish_TableCellLinkText_RightCell_Banded, 
					PublishStyle.Publish_TableCellLinkText_RightBottomCell, PublishStyle.Publish_TableCellLinkText_RightBottomCell_Banded);
		}

		/**
		 * Picks among the first four arguments. A last row returns bottomBandedStyle when banded
		 * and bottomStyle otherwise, and any other row returns bandedStyle or defaultStyle the
		 * same way; for example, a banded last row through getLeftCellStyle gives
		 * Publish_TableCellText_LeftBottomCell_Banded.
		 */
		private PublishStyle getPublishCellStyle(PublishStyle defaultStyle, PublishStyle bandedStyle, PublishStyle bottomStyle, 
				PublishStyle bottomBandedStyle, PublishStyle linkStyle, PublishStyle bandedLinkStyle, PublishStyle bottomLinkStyle, 
				PublishStyle bottomBandedLinkStyle) {
			if (isLastRow) {
				if (showBanding && isBanded) {
					return bottomBandedStyle;
				}
				return bottomStyle;
			} else {
				if (showBanding && isBanded) {
					return bandedStyle;
				}
				return defaultStyle;
			}
		}
	}
}
