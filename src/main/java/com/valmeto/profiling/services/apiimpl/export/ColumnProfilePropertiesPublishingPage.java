/*
 * Builds the properties page of a column profile export: a single borderless, unbanded table of
 * localized label/value pairs read from the profile summary. addPageContent delegates to
 * addBasicPropertiesTable, which fills every row first and adds the finished table to the page
 * once. Blank rows split the pairs into groups: identity and link, data source, sampling and row
 * count, filter, and authorship and run times.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.tools.export.PublishDocument;
import com.valmeto.tools.export.visualdesign.PublishCell;
import com.valmeto.tools.export.visualdesign.PublishPage;
import com.valmeto.tools.export.visualdesign.PublishTable;

import java.util.Locale;

public class ColumnProfilePropertiesPublishingPage extends PublishPage {

    private ProfileSummaryInfo profileSummaryInfo;

    private Locale             locale;

    public ColumnProfilePropertiesPublishingPage(ProfileSummaryInfo profileSummaryInfo,
                                                 Locale loc) {
        this.profileSummaryInfo = profileSummaryInfo;
        this.locale = loc;
    }

    @Override
    protected String getPageName() {
        return ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_PAGE_HEADER, locale);
    }

    @Override
    protected int getContentColumnSpan() {
        // Always 5, the larger of the two constants; the same value also sets the width of the
        // properties table built below.
        return Math.max(3, 5);
    }

    @Override
    protected void addPageContent() {
        addBasicPropertiesTable();
    }

    private void addBasicPropertiesTable() {
        // The table title reuses the message that names the page, so the sheet name and the table
        // title match.
        String propertiesTableTitle = ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_PAGE_HEADER, locale);
        PublishTable propertiesPublishTable = new PublishTable(propertiesTableTitle,
                                                getContentColumnSpan());
        // Borders and banding are turned off, so the pairs read as a plain form rather than a
        // grid.
        propertiesPublishTable.setShowBorders(false);
        propertiesPublishTable.setShowBanding(false);
        // Blank rows separate the groups; the first one puts a gap between the title and the first
        // pair.
        propertiesPublishTable.addBlankRowData();
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_NAME_LABEL, locale)),
                                                          new PublishCell(profileSummaryInfo.getProfileName()));
        // The type row always shows the fixed localized column-profile value; it is not read from
        // the summary.
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_TYPE_LABEL, locale)),
                                                          new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_TYPE_COLUMN_PROFILE_VALUE, locale)));
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_DESCRIPTION_LABEL, locale)),
                                                          new PublishCell(profileSummaryInfo.getProfileDescription()));
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_LOCATION_LABEL, locale)),
                                                          new PublishCell(profileSummaryInfo.getProfileLocation()));

        // The link cell shows the link text and carries a hyperlink option that points to the same
        // value, so the cell opens the profile link.
        PublishDocument.TextOption urlTextOption = new PublishDocument.TextOption(PublishDocument.TextOptionType.HYPERLINK,profileSummaryInfo.getLinkToProfile());
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_PROFILE_LINK_LABEL, locale)),
                                                          new PublishCell(profileSummaryInfo.getLinkToProfile(),urlTextOption));
        propertiesPublishTable.addBlankRowData();
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_SOURCES_LABEL, locale)),
                                                          new PublishCell(profileSummaryInfo.getDataSourceName()));
        propertiesPublishTable.addBlankRowData();

        // Sampling policy and filter name come from ProfileExportUtil, which derives them from the
        // summary for this locale, instead of plain getters.
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_SAMPLING_POLICY_LABEL, locale)),
                                                          new PublishCell(ProfileExportUtil.getSamplingPolicy(profileSummaryInfo, locale)));
        // The row count is turned into text by concatenation, so a count of 5000 shows as "5000".
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_ROW_COUNT_LABEL, locale)),
                                                          new PublishCell(profileSummaryInfo.getProfiledRows() + ""));
        propertiesPublishTable.addBlankRowData();
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_FILTER_NAME_LABEL,locale)),
                                                          new PublishCell(ProfileExportUtil.getFilterName(profileSummaryInfo, locale)));
        // The filter condition is shown as returned by the summary, next to the filter name
        // derived above.
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_FILTER_CONDITION_LABEL, locale)), new PublishCell(profileSummaryInfo.getActiveFilterCondition()));
        propertiesPublishTable.addBlankRowData();
        // The last group holds the creator, last-modified and last-run values, each passed
        // straight from the summary.
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_CREATED_BY_LABEL, locale)), new PublishCell(profileSummaryInfo.getProfileCreatedBy()));
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_LAST_MODIFIED_ON_LABEL, locale)), new PublishCell(profileSummaryInfo.getProfileLastModified()));
        propertiesPublishTable.addRowData(new PublishCell(ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_PROFILE_LAST_RUN_LABEL, locale)), new PublishCell(profileSummaryInfo.getProfileLastRun()));

        //Add the table to the work sheet
        this.addToDocument(propertiesPublishTable);
    }

    @Override
    protected String getPageHeaderText() {
        // The page header is the localized profiling header with the profile name filled in.
        return ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROFILING_PAGE_HEADER,locale,profileSummaryInfo.getProfileName());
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
