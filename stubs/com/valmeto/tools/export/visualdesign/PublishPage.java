// Stand-in for the host's publishing library: one page of a published document, laid out as a sheet of tables below a page header.
package com.valmeto.tools.export.visualdesign;

import com.valmeto.tools.export.ExcelDocument;
import com.valmeto.tools.export.PublishDocument;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Layout of a page: column 0 and the column after the content are narrow blank frame columns, the
 * content sits in columns 1 to the content span. Rows 0 and 1 stay blank, row 2 holds the page
 * header text (if any), and a page that shows the product name title gets one more row for it
 * (blank without a product name). The tables follow in the order they are added: a title row
 * (primary header styles), a header row (secondary header styles), then the data rows.
 */
public abstract class PublishPage {
	private static final int FRAME_COLUMN_WIDTH = 2 * 256;
	private static final int CONTENT_COLUMN_WIDTH = 20 * 256;

	private ExcelDocument document;
	private XSSFSheet sheet;
	private XSSFDrawing drawing;
	private int nextRow;
	private int widestSpan;

	/** The sheet name. */
	protected abstract String getPageName();

	/** The number of content columns. */
	protected abstract int getContentColumnSpan();

	/** Adds the page's tables through {@link #addToDocument(PublishTable...)} and the other helpers. */
	protected abstract void addPageContent();

	/** The header text of the page, or null for none. */
	protected abstract String getPageHeaderText();

	protected abstract String getProductName();

	protected abstract boolean showProductNameTitle();

	/** Adds this page to the document (which must be an {@link ExcelDocument}) as a new sheet. */
	public void publishPage(PublishDocument publishDocument) {
		document = (ExcelDocument) publishDocument;
		sheet = document.createSheet(getPageName());
		drawing = null;
		nextRow = 0;
		int span = getContentColumnSpan();
		widestSpan = span;
		sheet.setColumnWidth(0, FRAME_COLUMN_WIDTH);
		for (int column = 1; column <= span; column++) {
			sheet.setColumnWidth(column, CONTENT_COLUMN_WIDTH);
		}
		sheet.setColumnWidth(span + 1, FRAME_COLUMN_WIDTH);
		nextRow += 2;
		String headerText = getPageHeaderText();
		if (headerText != null) {
			writeTitleRow(headerText, span, "Publish_PrimaryHeader");
		}
		if (showProductNameTitle()) {
			String productName = getProductName();
			if (productName != null) {
				writeTitleRow(productName, span, "Publish_SecondaryHeader");
			} else {
				nextRow++;
			}
		}
		addPageContent();
	}

	/** Adds the tables one below the other, with no blank row before them. */
	protected void addToDocument(PublishTable... tables) {
		addToDocument(false, tables);
	}

	/** Adds the tables one below the other, each after a blank row if asked. */
	protected void addToDocument(boolean blankRowBefore, PublishTable... tables) {
		for (PublishTable table : tables) {
			if (blankRowBefore) {
				nextRow++;
			}
			writeTable(table);
		}
	}

	/** Groups (outlines) the last n rows written. */
	protected void groupRows(int n) {
		if (n <= 0 || nextRow == 0) {
			return;
		}
		int last = nextRow - 1;
		sheet.groupRow(Math.max(0, last - n + 1), last);
	}

	protected void createFreezePane(int colSplit, int rowSplit, int leftmostColumn, int topRow) {
		sheet.createFreezePane(colSplit, rowSplit, leftmostColumn, topRow);
	}

	/** Fits the width of every content column to its text (merged title cells not counted). */
	protected void autoSizeAllColumns() {
		for (int column = 1; column <= widestSpan; column++) {
			sheet.autoSizeColumn(column);
		}
	}

	private void writeTable(PublishTable table) {
		int span = table.getColumnSpan();
		widestSpan = Math.max(widestSpan, span);
		boolean borders = table.isShowBorders();
		PublishDocument.TextOption[] headerOptions = table.getHeaderTextOptions();
		if (table.getTitle() != null) {
			XSSFRow row = sheet.createRow(nextRow++);
			for (int i = 0; i < span; i++) {
				XSSFCell cell = row.createCell(i + 1);
				cell.setCellStyle(style(placedStyle("Publish_PrimaryHeader", i, span, borders)));
				if (i == 0) {
					cell.setCellValue(table.getTitle());
					applyOptions(cell, headerOptions);
				}
			}
			if (span > 1) {
				sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), 1, span));
			}
			headerOptions = null;
		}
		if (table.getHeaders() != null) {
			XSSFRow row = sheet.createRow(nextRow++);
			String[] headers = table.getHeaders();
			for (int i = 0; i < span; i++) {
				XSSFCell cell = row.createCell(i + 1);
				cell.setCellStyle(style(placedStyle("Publish_SecondaryHeader", i, span, borders)));
				if (headers[i] != null) {
					cell.setCellValue(headers[i]);
				}
				if (i == 0) {
					applyOptions(cell, headerOptions);
				}
			}
		}
		int rows = table.getData().size();
		for (int r = 0; r < rows; r++) {
			PublishCell[] cells = table.getData().get(r);
			boolean banded = table.isShowBanding() && r % 2 == 1;
			boolean last = r == rows - 1;
			XSSFRow row = sheet.createRow(nextRow++);
			for (int i = 0; i < span; i++) {
				PublishCell publishCell = i < cells.length ? cells[i] : null;
				XSSFCell cell = row.createCell(i + 1);
				boolean link = publishCell != null && isLink(publishCell.getTextOptions());
				cell.setCellStyle(style(dataStyle(link, i, span, borders, banded, last)));
				if (publishCell != null) {
					if (publishCell.getText() != null) {
						cell.setCellValue(publishCell.getText());
					}
					applyOptions(cell, publishCell.getTextOptions());
				}
			}
		}
	}

	private void writeTitleRow(String text, int span, String styleName) {
		XSSFRow row = sheet.createRow(nextRow++);
		for (int i = 0; i < span; i++) {
			XSSFCell cell = row.createCell(i + 1);
			cell.setCellStyle(style(styleName));
			if (i == 0) {
				cell.setCellValue(text);
			}
		}
		if (span > 1) {
			sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), 1, span));
		}
	}

	private static String placedStyle(String base, int index, int span, boolean borders) {
		if (!borders) {
			return base;
		}
		if (span == 1) {
			return base + "_SingleCell";
		}
		if (index == 0) {
			return base + "_LeftCell";
		}
		if (index == span - 1) {
			return base + "_RightCell";
		}
		return base + "_MiddleCell";
	}

	private static String dataStyle(boolean link, int index, int span, boolean borders, boolean banded, boolean last) {
		String base = link ? "Publish_TableCellLinkText" : "Publish_TableCellText";
		String band = banded ? "_Banded" : "";
		if (!borders) {
			return base + band;
		}
		if (span == 1) {
			return base + (last ? "_SingleBottomCell" : "_SingleCell");
		}
		if (index == 0) {
			return base + (last ? "_LeftBottomCell" : "_LeftCell") + band;
		}
		if (index == span - 1) {
			return base + (last ? "_RightBottomCell" : "_RightCell") + band;
		}
		return base + (last ? "_MiddleBottomCell" : "") + band;
	}

	private XSSFCellStyle style(String name) {
		return document.getStyles().get(name);
	}

	private static boolean isLink(PublishDocument.TextOption[] options) {
		if (options != null) {
			for (PublishDocument.TextOption option : options) {
				if (option != null && option.getValue() != null
						&& (option.getType() == PublishDocument.TextOptionType.HYPERLINK
								|| option.getType() == PublishDocument.TextOptionType.GOTO_ANCHOR)) {
					return true;
				}
			}
		}
		return false;
	}

	private void applyOptions(XSSFCell cell, PublishDocument.TextOption[] options) {
		if (options == null) {
			return;
		}
		for (PublishDocument.TextOption option : options) {
			if (option == null || option.getValue() == null) {
				continue;
			}
			switch (option.getType()) {
			case HYPERLINK:
				XSSFHyperlink link = sheet.getWorkbook().getCreationHelper().createHyperlink(HyperlinkType.URL);
				try {
					link.setAddress(option.getValue());
					cell.setHyperlink(link);
				} catch (IllegalArgumentException e) {
					// Not a URI: the cell keeps the text without a link.
				}
				break;
			case COMMENT:
				addComment(cell, option.getValue());
				break;
			case GOTO_ANCHOR:
				document.addAnchorLink(cell, option.getValue());
				break;
			case ANCHOR_NAME:
				String reference = new CellReference(cell.getRowIndex(), cell.getColumnIndex()).formatAsString();
				document.getAnchors().put(option.getValue(),
						"'" + sheet.getSheetName().replace("'", "''") + "'!" + reference);
				break;
			default:
				break;
			}
		}
	}

	private void addComment(XSSFCell cell, String text) {
		if (drawing == null) {
			drawing = sheet.createDrawingPatriarch();
		}
		int lines = text.split("\n", -1).length;
		XSSFClientAnchor anchor = sheet.getWorkbook().getCreationHelper().createClientAnchor();
		anchor.setCol1(cell.getColumnIndex() + 1);
		anchor.setCol2(cell.getColumnIndex() + 4);
		anchor.setRow1(cell.getRowIndex());
		anchor.setRow2(cell.getRowIndex() + lines + 1);
		XSSFComment comment = drawing.createCellComment(anchor);
		comment.setString(new XSSFRichTextString(text));
		cell.setCellComment(comment);
	}
}
