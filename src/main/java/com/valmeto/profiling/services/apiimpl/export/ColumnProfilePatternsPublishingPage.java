/*
 * Builds the spreadsheet page that lists, for each profiled column, the patterns found by domain
 * inference, with each pattern's frequency and percentage. The constructor builds the four
 * localized labels first, because the column span and every per-column table depend on them.
 * addPageContent then splits the column summaries into source columns and rule outputs. It emits a
 * label-only table, then one table per source column, then one per rule output. A titled table
 * opens each run of consecutive columns that share a rule. Each table's rows are grouped, and
 * columns are autosized at the end.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.profiling.services.model.persist.result.summary.DomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.tools.export.PublishDocument;
import com.valmeto.tools.export.visualdesign.PublishCell;
import com.valmeto.tools.export.visualdesign.PublishPage;
import com.valmeto.tools.export.visualdesign.PublishTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ColumnProfilePatternsPublishingPage extends PublishPage {

    private ProfileSummaryInfo profileSummaryInfo;
    private Locale            locale;
    /**
     * Four localized labels (name, pattern, frequency, percent), built in the constructor; its
     * length sets both the content span and the width of each per-column header row.
     */
    private String[]          header;
    /**
     * Filled at the start of addPageContent from the profile summary; it maps a profile column
     * name to its rule name and decides where a new rule section begins.
     */
    private Map<String, String> mapColumnNameToRuleName = null;

    public ColumnProfilePatternsPublishingPage(final ProfileSummaryInfo profileSummaryInfo, final Locale loc) {
        this.profileSummaryInfo = profileSummaryInfo;
        this.locale             = loc;
        initializeTableHeaders();
    }

	@Override
	protected String getPageName()
	{
		return ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_PATTERNS_PAGE_HEADER, locale);
	}

	@Override
	protected int getContentColumnSpan()
	{
        // Always 4, because initializeTableHeaders puts four labels in the array, and the
        // constructor runs it before any page method can be called.
        return header.length;
	}

	@Override
	protected void addPageContent()
	{
        String[]  columnHeaders    = null;
        String    currentRuleName  = null;
        String    lastRuleName     = null;
        boolean   addBlankRow = true;
        List<ProfileColumnSummaryInfo> sourceColumns = new ArrayList<ProfileColumnSummaryInfo>();
        List<ProfileColumnSummaryInfo> ruleOutputs = new ArrayList<ProfileColumnSummaryInfo>();

        // One array is reused for every column table. Only cell 0 is overwritten with the column
        // name; the other three stay empty, so the name sits above the empty first cell of each
        // pattern row.
        columnHeaders = new String[header.length];
        Arrays.fill(columnHeaders, "");

        //Synthesize a map of column names to multiple applied rules so that we can introduce rule section dividers
        //when columns from new rules are processed
        mapColumnNameToRuleName = ProfileExportUtil.synthesizeAppliedRuleInformation(profileSummaryInfo);
        ProfileColumnSummaryInfo[]  profileColumnSummaryInfos = profileSummaryInfo.getAllProfileColumnSummary();
        // A null rule id marks a source column; anything else is a rule output. All source columns
        // are written before any rule output, and each group keeps its input order.
        for (ProfileColumnSummaryInfo profileColumnSummaryInfo : profileColumnSummaryInfos) {
            if (profileColumnSummaryInfo.getRuleId() == null) {
                sourceColumns.add(profileColumnSummaryInfo);
            } else {
                ruleOutputs.add(profileColumnSummaryInfo);
            }
        }

		// This table holds only the four labels and heads the page; the per-column tables below
		// show the column name in their header instead of repeating the labels.
		PublishTable sourcePublishTable = new PublishTable(header);
		this.addToDocument(sourcePublishTable);
        for (ProfileColumnSummaryInfo pColSmry : sourceColumns) {
            // Columns that were not profiled, or that carry no inference results, get no table at
            // all.
            if (pColSmry.isProfiled() && pColSmry.getDomainInferenceProperties() != null) {
                columnHeaders[0] = ProfileExportUtil.escapeControlCharacters(pColSmry.getProfileColumn());
                PublishTable  table  = new PublishTable(columnHeaders);
                populateDomainInferrenceTable(pColSmry, table);
                // Passes false, the same value the rule loop uses for a table that continues a
                // section, so the source tables follow one another directly.
                this.addToDocument(false, table);
                // Groups as many rows as there are inference properties, which is one row per
                // pattern written by populateDomainInferrenceTable.
                groupRows(pColSmry.getDomainInferenceProperties().size());
            }
        }        

        //For each column, generate a table
        for (ProfileColumnSummaryInfo pColSmry : ruleOutputs) {
            // The rule name is looked up before the profiled check, so the map must hold every
            // rule-output column name.
            currentRuleName = mapColumnNameToRuleName.get(pColSmry.getProfileColumn());
            if (pColSmry.isProfiled() && pColSmry.getDomainInferenceProperties() != null) {
                columnHeaders[0] = ProfileExportUtil.escapeControlCharacters(pColSmry.getProfileColumn());
                PublishTable table;
                // A rule name that differs from the previous one opens a section with a localized
                // title naming the rule, and the flag is set to true. For rules R1, R1, R2 the
                // tables are titled, plain, titled; for R1, R2, R1 all three are titled, because
                // only consecutive columns are compared.
                if (!currentRuleName.equals(lastRuleName)) {
                    table = new PublishTable(ProfileExportUtil.getMessage(IdpMsg.PROFILE_RESULTSMRYVALUE_RULEGROUP, locale, ProfileExportUtil.escapeControlCharacters(currentRuleName)), columnHeaders);
                    lastRuleName = currentRuleName;
                    addBlankRow = true;
                } else {
                    table   = new PublishTable(columnHeaders);
                    addBlankRow = false;
                }
                populateDomainInferrenceTable(pColSmry, table);
                addToDocument(addBlankRow, table);
                if (pColSmry.getDomainInferenceProperties() != null) {
                    groupRows(pColSmry.getDomainInferenceProperties().size());
                }
            }
        }        

        // Runs after every table has been added, so autosizing measures all rows on the page.
        createFreezePane(0, 4, 0, 4);
        autoSizeAllColumns();        
	}

    private void initializeTableHeaders() {
        header  = new String[]{ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_PATTERNS_NAME_LABEL, locale), ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_PATTERNS_PATTERN_LABEL, locale), ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_PATTERNS_FREQUENCY_LABEL, locale), ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_PATTERNS_PERCENT_LABEL, locale)};
    }

    /**
     * Appends one row per inference property, then places an anchor on the first cell of the first
     * row. The column must therefore have at least one property for row 0 to exist.
     */
    private void populateDomainInferrenceTable(ProfileColumnSummaryInfo profileColumnSummaryInfo, PublishTable sourcePublishTable)
	{
        List<FieldFunctionResultSummary>  diProperties    = profileColumnSummaryInfo.getDomainInferenceProperties();
        DomainInferenceResultSummary      domainInferenceResultSummary;

        for(FieldFunctionResultSummary diProperty : diProperties) {

            // Every property in the list must be a DomainInferenceResultSummary, or this cast
            // throws.
            domainInferenceResultSummary       = (DomainInferenceResultSummary)diProperty;
            // Cell 0 is left empty under the column name. For a pattern "9999" satisfied 120
            // times, the count cell becomes "120" by string concatenation, and the percent is
            // converted the same way.
            String[] data = new String[]{ "", ProfileExportUtil.escapeControlCharacters(domainInferenceResultSummary.getDomainValue()), domainInferenceResultSummary.getSatisfiedCount() + "", domainInferenceResultSummary.getSatisfiedCountPercent() + ""};
        	sourcePublishTable.addRowData(PublishCell.createPublishCellsArray(data));
        }

        // The anchor name is "PATTERN" followed by the raw, unescaped column name with no
        // separator; column ZIP gives "PATTERNZIP", and other cells can refer to that name.
        PublishDocument.TextOption textOption   = new PublishDocument.TextOption(PublishDocument.TextOptionType.ANCHOR_NAME, "PATTERN" + profileColumnSummaryInfo.getProfileColumn());
        ((PublishCell[]) sourcePublishTable.getData().get(0))[0].setTextOptions(textOption);

	}

	@Override
	protected String getPageHeaderText()
	{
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
