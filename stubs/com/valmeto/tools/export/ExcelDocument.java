// Stand-in for the host's publishing library: a published document as an Excel workbook (xlsx), built with Apache POI.
package com.valmeto.tools.export;

import com.valmeto.tools.export.visualdesign.PublishStyle;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each published page becomes a sheet. The cell styles of all {@link PublishStyle} names are made
 * by {@link #start(String)} in this workbook, so their indexes may also be written into sheet
 * parts that are made outside POI and swapped into the written file.
 */
public class ExcelDocument extends PublishDocument {
	private static final byte[] PRIMARY_FILL = {(byte) 0x1F, (byte) 0x4E, (byte) 0x79};
	private static final byte[] SECONDARY_FILL = {(byte) 0xDD, (byte) 0xEB, (byte) 0xF7};
	private static final byte[] BANDED_FILL = {(byte) 0xF2, (byte) 0xF2, (byte) 0xF2};

	private XSSFWorkbook workbook;
	private final Map<String, XSSFCellStyle> styles = new LinkedHashMap<String, XSSFCellStyle>();
	private final Map<String, String> anchors = new HashMap<String, String>();
	private final List<XSSFCell> anchorLinkCells = new ArrayList<XSSFCell>();
	private final List<String> anchorLinkNames = new ArrayList<String>();
	private String sheetRefName;

	@Override
	public void start(String title) {
		workbook = new XSSFWorkbook();
		styles.clear();
		anchors.clear();
		anchorLinkCells.clear();
		anchorLinkNames.clear();
		sheetRefName = null;
		createStyles();
		workbook.getProperties().getCoreProperties().setTitle(title);
	}

	/** Turns every link to a named anchor into a link to the cell registered under that name. */
	@Override
	public void end() {
		for (int i = 0; i < anchorLinkCells.size(); i++) {
			String address = anchors.get(anchorLinkNames.get(i));
			if (address != null) {
				XSSFHyperlink link = workbook.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
				link.setAddress(address);
				anchorLinkCells.get(i).setHyperlink(link);
			}
		}
		anchorLinkCells.clear();
		anchorLinkNames.clear();
	}

	@Override
	public void setSummaryInformation(String title, String subject, String category, String comments,
			String keywords, String author, String revision) {
		POIXMLProperties.CoreProperties properties = workbook.getProperties().getCoreProperties();
		properties.setTitle(title);
		properties.setSubjectProperty(subject);
		properties.setCategory(category);
		properties.setDescription(comments);
		properties.setKeywords(keywords);
		properties.setCreator(author);
		// The revision is free text here (a date), which CoreProperties.setRevision would drop.
		properties.getUnderlyingProperties().setRevisionProperty(revision);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		workbook.write(out);
	}

	/** The cell styles of the workbook by {@link PublishStyle} name. */
	public Map<String, XSSFCellStyle> getStyles() {
		return styles;
	}

	/** Anchor name to the cell it names, as "'Sheet'!A15"; live. */
	public Map<String, String> getAnchors() {
		return anchors;
	}

	/** The package part name of the sheet made last, such as "/xl/worksheets/sheet2.xml". */
	public String getSheetRefName() {
		return sheetRefName;
	}

	/** Adds a sheet for a page being published. */
	public XSSFSheet createSheet(String name) {
		XSSFSheet sheet = workbook.createSheet(name);
		sheetRefName = sheet.getPackagePart().getPartName().getName();
		return sheet;
	}

	/** Links the cell to the named anchor once the document ends. */
	public void addAnchorLink(XSSFCell cell, String anchorName) {
		anchorLinkCells.add(cell);
		anchorLinkNames.add(anchorName);
	}

	private void createStyles() {
		XSSFFont primaryFont = workbook.createFont();
		primaryFont.setBold(true);
		primaryFont.setFontHeightInPoints((short) 12);
		primaryFont.setColor(new XSSFColor(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, null));
		XSSFFont secondaryFont = workbook.createFont();
		secondaryFont.setBold(true);
		XSSFFont linkFont = workbook.createFont();
		linkFont.setUnderline(Font.U_SINGLE);
		linkFont.setColor(new XSSFColor(new byte[] {(byte) 0x05, (byte) 0x63, (byte) 0xC1}, null));

		for (PublishStyle publishStyle : PublishStyle.values()) {
			String name = publishStyle.name();
			XSSFCellStyle style = workbook.createCellStyle();
			style.setVerticalAlignment(VerticalAlignment.TOP);
			boolean header = name.startsWith("Publish_PrimaryHeader") || name.startsWith("Publish_SecondaryHeader");
			if (name.startsWith("Publish_PrimaryHeader")) {
				style.setFont(primaryFont);
				fill(style, PRIMARY_FILL);
			} else if (name.startsWith("Publish_SecondaryHeader")) {
				style.setFont(secondaryFont);
				fill(style, SECONDARY_FILL);
			} else if (name.startsWith("Publish_TableCellLinkText")) {
				style.setFont(linkFont);
			}
			if (name.endsWith("_Banded")) {
				fill(style, BANDED_FILL);
			}
			boolean single = name.contains("_Single");
			boolean left = single || name.contains("_Left");
			boolean right = single || name.contains("_Right");
			boolean placed = left || right || name.contains("_Middle");
			if (left) {
				style.setBorderLeft(BorderStyle.THIN);
			}
			if (right) {
				style.setBorderRight(BorderStyle.THIN);
			}
			if (header && placed) {
				style.setBorderTop(BorderStyle.THIN);
				style.setBorderBottom(BorderStyle.THIN);
			}
			if (name.contains("Bottom")) {
				style.setBorderBottom(BorderStyle.THIN);
			}
			styles.put(name, style);
		}
	}

	private static void fill(XSSFCellStyle style, byte[] rgb) {
		style.setFillForegroundColor(new XSSFColor(rgb, null));
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}
}
