/*
 * Builds the statistics page of a column profile export, with one two-column table of labelled
 * aggregate values per profiled column. addPageContent splits column summaries into source columns
 * and rule outputs, writing source columns first. Rule outputs follow, and a titled table opens
 * each run of consecutive columns from the same rule. For each column, populateStatisticsTable
 * uses buildAggProperties to fold the flat aggregate list into a name-to-values map, then writes
 * fixed statistic rows and the Bottom/Top value blocks. It records the row count in a field that
 * addPageContent reads right after to group those rows.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.tools.export.visualdesign.PublishCell;
import com.valmeto.tools.export.visualdesign.PublishPage;
import com.valmeto.tools.export.visualdesign.PublishTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ColumnProfileStatisticsPublishingPage extends PublishPage {

    /**
     * Each table has two columns: a label and a value.
     */
    private static final int  NUMBER_OF_COLUMNS = 2;
    /**
     * A made-up key stored in the same map as real property names; it holds the attribute of the
     * Top entry, so a property actually named TOPNATTR would collide with it.
     */
    private String topNAttribute = "TOPNATTR";
    private Map<String, String> mapColumnNameToRuleName = null;

    /**
     * It is reset and counted inside populateStatisticsTable and read by groupRows straight after,
     * so each populate call must be followed by its groupRows call before the next column.
     */
    private int numberOfRowsToGroup = 0; //Number of rows added to the current column's table, used for grouping
    private ProfileSummaryInfo profileSummaryInfo;

    private Locale             locale;

    public ColumnProfileStatisticsPublishingPage(ProfileSummaryInfo profileSummaryInfo, Locale locale) {
        this.profileSummaryInfo = profileSummaryInfo;
        this.locale = locale;
    }

	@Override
	protected String getPageName()
	{
		return ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_STATISTICS_PAGE_HEADER, locale);
	}

	@Override
	protected int getContentColumnSpan()
	{
		return NUMBER_OF_COLUMNS;
	}

	@Override
	protected void addPageContent()
	{
        String[]                       columnHeaders = null;
        String                         currentRuleName  = null;
        String                         lastRuleName     = null;
        // Starts true, so only the first source table written gets the flag; it is set to false
        // after that table.
        boolean                        addBlankRow      = true;
        List<ProfileColumnSummaryInfo> sourceColumns = new ArrayList<ProfileColumnSummaryInfo>();
        List<ProfileColumnSummaryInfo> ruleOutputs = new ArrayList<ProfileColumnSummaryInfo>();

        //Synthesize a map of column names to multiple applied rules so that we can introduce rule section dividers
        //when columns from new rules are processed
        mapColumnNameToRuleName = ProfileExportUtil.synthesizeAppliedRuleInformation(profileSummaryInfo);
        ProfileColumnSummaryInfo[]  profileColumnSummaryInfos = profileSummaryInfo.getAllProfileColumnSummary();
        for (ProfileColumnSummaryInfo profileColumnSummaryInfo : profileColumnSummaryInfos) {
            if (profileColumnSummaryInfo.getRuleId() == null) {
                sourceColumns.add(profileColumnSummaryInfo);
            } else {
                ruleOutputs.add(profileColumnSummaryInfo);
            }
        }
        //Do source columns first
        for (ProfileColumnSummaryInfo pColSmry : sourceColumns) {
            // Only the profiled flag is checked here; a column with no aggregate data still gets a
            // table with just its header.
            if (pColSmry.isProfiled()) {
                // A new header array is built per table, with the escaped column name in cell 0
                // and an empty value cell.
                columnHeaders = new String[NUMBER_OF_COLUMNS];
                Arrays.fill(columnHeaders, "");
                columnHeaders[0] = ProfileExportUtil.escapeControlCharacters(pColSmry.getProfileColumn());
                PublishTable  table  = new PublishTable(columnHeaders);
                populateStatisticsTable(pColSmry, table);
                this.addToDocument(addBlankRow, table);
                groupRows(numberOfRowsToGroup);
                addBlankRow=false;
            }
        }

        //Do the rule outputs by section
        for (ProfileColumnSummaryInfo pColSmry : ruleOutputs) {
            // The rule name is looked up for every rule output, profiled or not, so the map must
            // contain each rule-output column name.
            currentRuleName = mapColumnNameToRuleName.get(pColSmry.getProfileColumn());
            PublishTable table;
            if (pColSmry.isProfiled()) {
                // Same section logic as the patterns page: a new rule name gets a localized title
                // naming the rule and the flag true, and a repeat of the previous name gets a
                // plain table and false.
                if (!currentRuleName.equals(lastRuleName)) {
                    columnHeaders = new String[NUMBER_OF_COLUMNS];
                    Arrays.fill(columnHeaders, "");
                    columnHeaders[0] = ProfileExportUtil.escapeControlCharacters(pColSmry.getProfileColumn());
                    table = new PublishTable(ProfileExportUtil.getMessage(IdpMsg.PROFILE_RESULTSMRYVALUE_RULEGROUP, locale, ProfileExportUtil.escapeControlCharacters(currentRuleName)), columnHeaders);
                    lastRuleName = currentRuleName;
                    addBlankRow = true;
                } else {
                    columnHeaders = new String[NUMBER_OF_COLUMNS];
                    Arrays.fill(columnHeaders, "");
                    columnHeaders[0] = ProfileExportUtil.escapeControlCharacters(pColSmry.getProfileColumn());
                    table   = new PublishTable(columnHeaders);
                    addBlankRow = false;
                }
                populateStatisticsTable(pColSmry, table);
                this.addToDocument(addBlankRow, table);
                groupRows(numberOfRowsToGroup);
            }
        }
        autoSizeAllColumns();
	}

    private void populateStatisticsTable(ProfileColumnSummaryInfo profileColumnSummaryInfo, PublishTable table) {

        ProfileAggregatePropertiesInfo[]  aggProperties   = profileColumnSummaryInfo.getAggregateProperties();
        Map<String, List<String>>         map             = buildAggProperties(aggProperties);

        String attr = null, bottomNLabel = null, topNLabel = null;
        // Reset for each column, so the count covers only the rows this call adds.
        numberOfRowsToGroup = 0;
        //Map keys are the aggregate property names
        List<String> bottomNList = map.get("Bottom");
        // These lookups need the exact keys "Bottom" and "Top", while buildAggProperties records
        // the Top attribute for any name that starts with "Top".
        List<String> topNList = map.get("Top");
        // If no Top attribute was recorded, both labels stay null and the Bottom/Top blocks are
        // written without labels.
        if (map.get(topNAttribute) != null && map.get(topNAttribute).size() > 0) {
            attr = map.get(topNAttribute).get(0);            
            bottomNLabel = ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_STATISTICS_BOTTOM_N_LABEL, locale, attr);
            topNLabel    = ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_STATISTICS_TOP_N_LABEL, locale, attr);
        }

        // The four scalar statistics always appear in this fixed order whatever their order in the
        // input, and only the first value under each name is shown.
        if (map.containsKey("Average")) {
            addRowToTable(table, IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_STATISTICS_PROFILE_RESULTS_AVERAGE_LABEL, map.get("Average").get(0));
            numberOfRowsToGroup++;
        }

        if (map.containsKey("Standard Deviation")) {
            addRowToTable(table, IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_STATISTICS_PROFILE_RESULTS_STANDARD_DEVIATION_LABEL, map.get("Standard Deviation").get(0));
            numberOfRowsToGroup++;
        }

        if (map.containsKey("Maximum Length")) {
            addRowToTable(table, IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_STATISTICS_MAX_LENGTH_LABEL, map.get("Maximum Length").get(0));
            numberOfRowsToGroup++;
        }

        if (map.containsKey("Minimum Length")) {
            addRowToTable(table, IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILE_STATISTICS_MIN_LENGTH_LABEL, map.get("Minimum Length").get(0));
            numberOfRowsToGroup++;
        }

        //Add rows to the table for bottom n values
        if (bottomNList != null) {
            for (String bottomVal : bottomNList) {
                String[] data = new String[]{ bottomNLabel, ProfileExportUtil.escapeControlCharacters(bottomVal)};
                table.addRowData(PublishCell.createPublishCellsArray(data));
                // Only the first row of the block carries the label; later rows get null. Three
                // bottom values give the labels label, null, null and add 3 to the row count.
                bottomNLabel = null;
                numberOfRowsToGroup++;
            }
        }

        //Add rows to the table for top n values
        if (topNList != null) {
            for (String topVal : topNList) {
                String[] data = new String[]{ topNLabel, ProfileExportUtil.escapeControlCharacters(topVal)};
                table.addRowData(PublishCell.createPublishCellsArray(data));
                topNLabel = null;
                // Example: Average plus three Top values adds 1 + 3 = 4 rows, so groupRows
                // receives 4.
                numberOfRowsToGroup++;
            }
        }
    }

	/**
	 * The label is localized from the key and the value is passed through as is, unlike the
	 * Top/Bottom values, which are escaped.
	 */
	private void addRowToTable(PublishTable sourcePublishTable, IdpMsg key, String value)
	{
        String[] data = new String[]{ProfileExportUtil.getMessage(key, locale), value};
    	sourcePublishTable.addRowData(PublishCell.createPublishCellsArray(data));
	}

    /**
     * Folds a flat list into lists keyed by property name, in insertion order. An entry with a
     * non-empty name starts a new list, and an entry with an empty name adds its value to the last
     * named list. Example: (Average,-,12.5), (Top,3,x), ("",-,y) gives Average=[12.5], Top=[x,y],
     * TOPNATTR=[3].
     */
    private Map<String, List<String>> buildAggProperties(ProfileAggregatePropertiesInfo[] aggregateProperties) {

        Map<String, List<String>>  map   = new LinkedHashMap<String, List<String>>();
        List<String>               list  = null;
        ProfileAggregatePropertiesInfo aggProperty = null;
        String propName = null;

        for(int j=0;j<aggregateProperties.length;j++) {
            aggProperty = aggregateProperties[j];

            // A repeated name replaces the earlier list with a new empty one, so earlier values
            // under that name are dropped.
            if (!aggProperty.getPropertyName().equals("")) {
                propName = aggProperty.getPropertyName();
                list = new ArrayList<String>();
                map.put(propName, list);

                // Any name that begins with "Top" also stores this entry's attribute under the
                // made-up key, and a later such entry overwrites it.
                if (propName.startsWith("Top")) {
                    List<String> list1 = new ArrayList<String>();
                    list1.add(aggProperty.getPropertyAttribute());
                    map.put(topNAttribute, list1);
                }
            }

            //Add the value to the list of the last named property

            List<String> value = map.get(propName);
            // The first entry must carry a name; otherwise there is no list yet to add its value
            // to.
            value.add(aggProperty.getPropertyValue());

        }
        return map;
    }

	@Override
	protected String getPageHeaderText()
	{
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
