// Stand-in for the host's publishing library: the named cell styles of a published document (header rows, table text and link text, with their border and banding variants).
package com.valmeto.tools.export.visualdesign;

/**
 * A name ending in _LeftCell, _MiddleCell, _RightCell or _SingleCell is the cell at that place
 * of a bordered row; "Bottom" adds the bottom border of a table's last row; _Banded is the shaded
 * fill of every other data row. A name without a place is the borderless style, which for table
 * text is also the middle cell of a bordered row.
 */
public enum PublishStyle {
	Publish_BlankCell,

	Publish_PrimaryHeader,
	Publish_PrimaryHeader_SingleCell,
	Publish_PrimaryHeader_LeftCell,
	Publish_PrimaryHeader_MiddleCell,
	Publish_PrimaryHeader_RightCell,

	Publish_SecondaryHeader,
	Publish_SecondaryHeader_SingleCell,
	Publish_SecondaryHeader_LeftCell,
	Publish_SecondaryHeader_MiddleCell,
	Publish_SecondaryHeader_RightCell,

	Publish_TableCellText,
	Publish_TableCellText_Banded,
	Publish_TableCellText_SingleCell,
	Publish_TableCellText_SingleBottomCell,
	Publish_TableCellText_LeftCell,
	Publish_TableCellText_LeftCell_Banded,
	Publish_TableCellText_LeftBottomCell,
	Publish_TableCellText_LeftBottomCell_Banded,
	Publish_TableCellText_MiddleBottomCell,
	Publish_TableCellText_MiddleBottomCell_Banded,
	Publish_TableCellText_RightCell,
	Publish_TableCellText_RightCell_Banded,
	Publish_TableCellText_RightBottomCell,
	Publish_TableCellText_RightBottomCell_Banded,

	Publish_TableCellLinkText,
	Publish_TableCellLinkText_Banded,
	Publish_TableCellLinkText_SingleCell,
	Publish_TableCellLinkText_SingleBottomCell,
	Publish_TableCellLinkText_LeftCell,
	Publish_TableCellLinkText_LeftCell_Banded,
	Publish_TableCellLinkText_LeftBottomCell,
	Publish_TableCellLinkText_LeftBottomCell_Banded,
	Publish_TableCellLinkText_MiddleBottomCell,
	Publish_TableCellLinkText_MiddleBottomCell_Banded,
	Publish_TableCellLinkText_RightCell,
	Publish_TableCellLinkText_RightCell_Banded,
	Publish_TableCellLinkText_RightBottomCell,
	Publish_TableCellLinkText_RightBottomCell_Banded
}
