// Stand-in for the host's publishing library: a table of a published page, with an optional title row, an optional header row and rows of cells.
package com.valmeto.tools.export.visualdesign;

import com.valmeto.tools.export.PublishDocument;

import java.util.ArrayList;
import java.util.List;

/** A table is bordered and banded unless told otherwise. */
public class PublishTable {
	private final String title;
	private final String[] headers;
	private final int columnSpan;
	private boolean showBorders = true;
	private boolean showBanding = true;
	private PublishDocument.TextOption[] headerTextOptions;
	private final List<PublishCell[]> data = new ArrayList<PublishCell[]>();

	/** A table of the given width with a title row (none if the title is null) and no header row. */
	public PublishTable(String title, int columnSpan) {
		this.title = title;
		this.headers = null;
		this.columnSpan = columnSpan;
	}

	/** A table with a title row (none if the title is null) and a header row, as wide as the headers. */
	public PublishTable(String title, String[] headers) {
		this.title = title;
		this.headers = headers;
		this.columnSpan = headers.length;
	}

	/** A table with a header row only. */
	public PublishTable(String[] headers) {
		this(null, headers);
	}

	public void setShowBorders(boolean showBorders) {
		this.showBorders = showBorders;
	}

	public void setShowBanding(boolean showBanding) {
		this.showBanding = showBanding;
	}

	/** Adds an empty row. */
	public void addBlankRowData() {
		data.add(new PublishCell[0]);
	}

	/** Adds a row; cells beyond the table's width are not shown, missing ones are empty. */
	public void addRowData(PublishCell... cells) {
		data.add(cells);
	}

	/** Options (such as a note) for the title cell, or for the first header cell of a table without title. */
	public void setHeaderTextOptions(PublishDocument.TextOption[] headerTextOptions) {
		this.headerTextOptions = headerTextOptions;
	}

	/** The data rows, live. */
	public List<PublishCell[]> getData() {
		return data;
	}

	String getTitle() {
		return title;
	}

	String[] getHeaders() {
		return headers;
	}

	int getColumnSpan() {
		return columnSpan;
	}

	boolean isShowBorders() {
		return showBorders;
	}

	boolean isShowBanding() {
		return showBanding;
	}

	PublishDocument.TextOption[] getHeaderTextOptions() {
		return headerTextOptions;
	}
}
