// Stand-in for the host's publishing library: one cell of a published table, its text and the links, notes or anchors it carries.
package com.valmeto.tools.export.visualdesign;

import com.valmeto.tools.export.PublishDocument;

public class PublishCell {
	private final String text;
	private PublishDocument.TextOption[] textOptions;

	public PublishCell(String text) {
		this.text = text;
	}

	/** A cell with options; a null array means none. */
	public PublishCell(String text, PublishDocument.TextOption... textOptions) {
		this.text = text;
		this.textOptions = textOptions;
	}

	/** Replaces the cell's options. */
	public void setTextOptions(PublishDocument.TextOption... textOptions) {
		this.textOptions = textOptions;
	}

	/** One plain cell per text. */
	public static PublishCell[] createPublishCellsArray(String[] texts) {
		PublishCell[] cells = new PublishCell[texts.length];
		for (int i = 0; i < texts.length; i++) {
			cells[i] = new PublishCell(texts[i]);
		}
		return cells;
	}

	String getText() {
		return text;
	}

	PublishDocument.TextOption[] getTextOptions() {
		return textOptions;
	}
}
