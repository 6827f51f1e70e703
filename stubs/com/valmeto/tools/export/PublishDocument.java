// Stand-in for the host's publishing library: a document made of pages of tables, started, filled by publishing pages, ended and written out.
package com.valmeto.tools.export;

import java.io.IOException;
import java.io.OutputStream;

public abstract class PublishDocument {
	/** The format name, and file extension, of an Excel workbook. */
	public static final String EXCEL_FORMAT_XLSX = "xlsx";

	/** Begins a new, empty document with the given title. */
	public abstract void start(String title);

	/** Finishes the document once all pages are published: links to named anchors are resolved here. */
	public abstract void end();

	/** Sets the document properties; null leaves a property unset. */
	public abstract void setSummaryInformation(String title, String subject, String category, String comments,
			String keywords, String author, String revision);

	/** Writes the document; the stream is left open. */
	public abstract void write(OutputStream out) throws IOException;

	/** What an option adds to a cell. */
	public enum TextOptionType {
		/** A link to the URL in the option's value. */
		HYPERLINK,
		/** A note with the option's value as text. */
		COMMENT,
		/** A link to the cell registered under the anchor name in the option's value. */
		GOTO_ANCHOR,
		/** Registers the cell under the anchor name in the option's value. */
		ANCHOR_NAME
	}

	/** An addition to one cell: a link, a note or an anchor. */
	public static class TextOption {
		private final TextOptionType type;
		private final String value;

		public TextOption(TextOptionType type, String value) {
			this.type = type;
			this.value = value;
		}

		public TextOptionType getType() {
			return type;
		}

		public String getValue() {
			return value;
		}
	}
}
