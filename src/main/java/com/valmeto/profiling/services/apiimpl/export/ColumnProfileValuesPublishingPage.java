/*
 * Describes one sheet of the column-values export, sized to four columns, with no header text and
 * no content added by the page itself. The sheet number chooses the sheet name, so later sheets of
 * the same export get distinct names.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.tools.export.visualdesign.PublishPage;

import java.util.Locale;

public class ColumnProfileValuesPublishingPage extends PublishPage {

    public static final int  NUMBER_OF_COLUMNS = 4;

    /**
     * A public row cap per sheet, exposed alongside the column count for code that splits values
     * across sheets.
     */
    public static final int  MAX_ROWS_IN_ONE_EXCEL_SHEET = 1040000;

    private final int       sheetNumber;

    private Locale             locale;

    public ColumnProfileValuesPublishingPage(int sheetNumber, Locale loc)
	{
		this.sheetNumber = sheetNumber;
		this.locale             = loc;
	}

	@Override
	protected String getPageName()
	{
		// Sheet 0 gets the plain localized name; any other number is appended after an underscore,
		// so sheet 2 gets the name followed by "_2".
		if(sheetNumber!=0)
		{
			return ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_VALUES_PAGE_HEADER,locale)+"_"+sheetNumber;
		}
		return ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_VALUES_PAGE_HEADER,locale);
	}

	@Override
	protected int getContentColumnSpan()
	{
		return NUMBER_OF_COLUMNS;
	}

	@Override
	protected void addPageContent()
	{

	}

	@Override
	protected String getPageHeaderText()
	{
		return null;
	}

	@Override
	protected String getProductName()
	{
		return null;
	}

	@Override
	protected boolean showProductNameTitle()
	{
	    return false;
	}
}
