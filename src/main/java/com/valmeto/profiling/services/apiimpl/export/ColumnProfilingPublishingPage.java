/*
 * Builds the column profiling sheet of an export document from a ProfileSummaryInfo. The
 * constructor resolves the localized column headers. When page content is requested, the page
 * emits a borderless properties table, then a header-only summary table, then one table of plain
 * source columns followed by one table per rule, each followed by a row grouping. Rule output rows
 * are sorted by rule name with a comparator that reads mapColumnNameToRuleName, so that map must
 * be filled before the sort. Every row comes from addDataToTable, which also turns the braced
 * format list in an inferred datatype into a cell comment.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.tools.export.PublishDocument;
import com.valmeto.tools.export.visualdesign.PublishCell;
import com.valmeto.tools.export.visualdesign.PublishPage;
import com.valmeto.tools.export.visualdesign.PublishTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents the column profiling page in PublishDocument
 *
 */
public class ColumnProfilingPublishingPage extends PublishPage
{
    private ProfileSummaryInfo profileSummaryInfo;
    private Locale locale;
    private String[] tableHeaders;
    /**
     * Stays null until addColumnsTable fills it from synthesizeAppliedRuleInformation. Both the
     * rule grouping loop and ProfileColumnSummaryInfoComparator look up rule names here by profile
     * column name.
     */
    private Map<String, String> mapColumnNameToRuleName = null;

    /**
     * Creates visual design publish page
     * @param profileSummaryInfo containing all info that should appear on profiling page
     * @param locale
     */
    public ColumnProfilingPublishingPage(ProfileSummaryInfo profileSummaryInfo, Locale locale)
    {
        this.profileSummaryInfo = profileSummaryInfo;
        this.locale = locale;
        // This must run after locale is assigned, because every header label is localized with it.
        // getContentColumnSpan also needs tableHeaders to be set.
        initializeTableHeaders();
    }

    /* (non-Javadoc)
     * @see com.valmeto.tools.export.visualdesign.PublishPage#getPageName()
     */
    @Override
    protected String getPageName()
    {
        return ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_HEADER, locale);
    }

    /* (non-Javadoc)
     * @see com.valmeto.tools.export.visualdesign.PublishPage#getContentColumnSpan()
     */
    @Override
    protected int getContentColumnSpan()
    {
        // The span is the header count, eleven labels. Both branches of addDataToTable build
        // eleven cells to match it.
        return tableHeaders.length;
    }

    @Override
    protected void addPageContent()
    {
        // The properties table is placed above the columns tables.
        addPropertiesTable();
        addColumnsTable();
    }

    /**
     * Initialize the headers in the columns profiling page
     */
    private void initializeTableHeaders()
    {
        // The order of these labels fixes the column order. addDataToTable builds its cells in the
        // same order in both of its branches, so adding or moving a header means changing both
        // cell arrays too.
        tableHeaders = new String[] {
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_SOURCE_NAME_LABEL, locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_UNIQUE_VALUES_LABEL, locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_UNIQUE_PERCENT_LABEL, locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_NULL_LABEL, locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_NULL_PERCENT_LABEL, locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_INFERRED_DATATYPE_LABEL,
                        locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_INFERRED_PERCENT_LABEL,
                        locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_DOCUMENTED_DATATYPE_LABEL,
                        locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_MIN_VALUE_LABEL, locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_MAX_VALUE_LABEL, locale),
                ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_LAST_PROFILE_RUN, locale)
        };
    }

    /**
     * Add Properties Table to column profiling page
     */
    private void addPropertiesTable()
    {
        // This table has no title and two columns, used as label/value pairs. Borders and banding
        // are switched off.
        PublishTable propertiesPublishTable = new PublishTable(null, 2);
        propertiesPublishTable.setShowBorders(false);
        propertiesPublishTable.setShowBanding(false);

        propertiesPublishTable.addRowData(new PublishCell[] {
                new PublishCell(ProfileExportUtil
                        .getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_FILTER_NAME_LABEL, locale)),
                new PublishCell(ProfileExportUtil.getFilterName(profileSummaryInfo, locale))
        });
        propertiesPublishTable.addRowData(new PublishCell[] {
                new PublishCell(ProfileExportUtil
                        .getMessage(IdpMsg.EXPORT_TO_EXCEL_PROPERTIES_SAMPLING_POLICY_LABEL, locale)),
                new PublishCell(ProfileExportUtil.getSamplingPolicy(profileSummaryInfo, locale))
        });

        addToDocument(new PublishTable[] {propertiesPublishTable});
    }

    /**
     * Add Columns Summary Table to column profiling page
     */
    private void addColumnsTable()
    {
        // This table has a title and header labels but no rows. Its title joins the columns-group
        // label and the data source name with ": ".
        addToDocument(new PublishTable[] {new PublishTable(
                ProfileExportUtil.getMessage(IdpMsg.PROFILE_RESULTSMRYVALUE_COLUMNSGROUP, locale) + ": "
                        + profileSummaryInfo.getDataSourceName(),
                tableHeaders)});

        // Only the first title cell carries text. The rest are filled with empty strings so that
        // no entry of the array is null.
        String[] sourcePublishTableTitle = new String[tableHeaders.length];
        Arrays.fill(sourcePublishTableTitle, "");
        sourcePublishTableTitle[0] = ProfileExportUtil
                .getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_SOURCE_COLUMNS_LABEL, locale);
        PublishTable sourcePublishTable = new PublishTable(sourcePublishTableTitle);
        ProfileColumnSummaryInfo[] profileColumnSummaryInfos = profileSummaryInfo.getAllProfileColumnSummary();

        // The map starts empty and is handed to synthesizeAppliedRuleInformation. Any
        // rule-to-input-columns entries read later therefore come from that call.
        Map<String, String[]> mapRuleNameToInputFields = new HashMap<>();

        //Populate mapColumnName to ruleName
        mapColumnNameToRuleName = ProfileExportUtil.synthesizeAppliedRuleInformation(profileSummaryInfo,
                mapRuleNameToInputFields);
        List<ProfileColumnSummaryInfo> columns = new ArrayList<>();
        List<ProfileColumnSummaryInfo> ruleOutputs = new ArrayList<>();

        // A null rule id marks a plain source column. Any other value marks a rule output, which
        // is grouped under its rule further down.
        for (ProfileColumnSummaryInfo profileColumnSummaryInfo : profileColumnSummaryInfos)
        {
            if (profileColumnSummaryInfo.getRuleId() == null)
            {
                columns.add(profileColumnSummaryInfo);
            }
            else
            {
                ruleOutputs.add(profileColumnSummaryInfo);
            }
        }
        // Only rule outputs are sorted, so that rows of the same rule become contiguous and the
        // name-change test below can start each group. Plain columns keep the order returned by
        // getAllProfileColumnSummary. The sort must come after mapColumnNameToRuleName is
        // assigned, because the comparator reads it.
        Collections.sort(ruleOutputs, new ProfileColumnSummaryInfoComparator());
        createFreezePane(0, 8, 0, 8);

        for (ProfileColumnSummaryInfo pColSmry : columns)
        {
            addDataToTable(sourcePublishTable, pColSmry);
        }

        String lastRuleName = null;
        String currentRuleName = null;
        // The count starts at the number of plain columns, so the first groupRows call covers the
        // source table. For example, with 5 plain columns, the first rule output flushes the
        // source table and calls groupRows(5).
        int columnsInRule = columns.size();
        // The first flush passes false and every later flush passes true.
        boolean createBlankRow = false;
        PublishDocument.TextOption[] ruleCommentTextOptions = null;

        for (ProfileColumnSummaryInfo pColSmry : ruleOutputs)
        {
            // Rule outputs are sorted by this same name, so a change from the previous row marks
            // the start of a new rule group.
            currentRuleName = mapColumnNameToRuleName.get(pColSmry.getProfileColumn());

            // lastRuleName starts as null, so the first rule output always opens a group.
            if (!currentRuleName.equals(lastRuleName))
            {
                // This flushes the table built so far, either the source table or the previous
                // rule's table, and groups that table's row count before a new table replaces it.
                addToDocument(createBlankRow, new PublishTable[] {sourcePublishTable});
                groupRows(columnsInRule);
                // A rule table gets a localized title containing the escaped rule name, and only a
                // column span instead of header labels.
                sourcePublishTable = new PublishTable(ProfileExportUtil.getMessage(
                        IdpMsg.PROFILE_RESULTSMRYVALUE_RULEGROUP,
                        locale,
                        ProfileExportUtil.escapeControlCharacters(currentRuleName)),
                        tableHeaders.length);
                // Resetting here keeps a rule that has no input columns from inheriting the
                // previous rule's header comment.
                ruleCommentTextOptions = null;
                if (mapRuleNameToInputFields.get(currentRuleName) != null)
                {
                    // The comment is the input-columns label followed by one input column per
                    // line, for example the label, then "\ncolA\ncolB".
                    StringBuilder ruleComment = new StringBuilder();
                    ruleComment.append(ProfileExportUtil
                            .getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_INPUT_COLUMNS, locale));
                    String[] ruleInputs = mapRuleNameToInputFields.get(currentRuleName);
                    for (String ruleInput : ruleInputs)
                    {
                        ruleComment.append("\n" + ruleInput);
                    }
                    ruleCommentTextOptions = new PublishDocument.TextOption[] {
                            new PublishDocument.TextOption(PublishDocument.TextOptionType.COMMENT,
                                    ruleComment.toString())
                    };
                }
                sourcePublishTable.setHeaderTextOptions(ruleCommentTextOptions);

                lastRuleName = currentRuleName;
                // The count restarts at zero and the increment below counts every row of the new
                // rule, including its first row.
                columnsInRule = 0;
                createBlankRow = true;
            }
            columnsInRule++;
            addDataToTable(sourcePublishTable, pColSmry);
        }
        // This flushes the last table. With no rule outputs it flushes the source table with false
        // and groups all plain columns.
        addToDocument(createBlankRow, new PublishTable[] {sourcePublishTable});
        groupRows(columnsInRule);
    }

    /**
     * Add Data to Publish Table
     *
     * @param sourcePublishTable
     * @param pColSmry
     */
    private void addDataToTable(PublishTable sourcePublishTable, ProfileColumnSummaryInfo pColSmry)
    {
        PublishCell[] cellArray;

        // An unprofiled column gets a placeholder row of "N/A" and "-" in the else branch.
        if (pColSmry.isProfiled())
        {
            // A null or blank inferred datatype is shown as "-".
            String inferredDatatype = "-";

            if ((pColSmry.getInferredDataType() != null) && (pColSmry.getInferredDataType().trim().length() != 0))
            {
                inferredDatatype = pColSmry.getInferredDataType();
            }
            String inferredDataTypePercent = null;

            // The percent is shown as ProfileExportUtil localized it. A null or "-" percent shows "-".
            if ((null != pColSmry.getInferredDataTypePercent()) && !"-".equals(pColSmry.getInferredDataTypePercent()))
            {
                inferredDataTypePercent = pColSmry.getInferredDataTypePercent();
            }
            else
            {
                inferredDataTypePercent = "-";
            }

            String others = ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_OTHERFORMATS,
                    locale);
            String formats = ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_COLUMN_PROFILING_PAGE_FORMATS, locale);
            String parse = inferredDatatype;
            String inferredDatatypeChanged = parse;
            String inferredDatatypeComment = null;

            // Text before the first '{' becomes the cell value, and each "{format: percent}" entry
            // feeds the comment. For example, "String{A: 60%}{B: 40%}" gives the cell "String" and
            // a comment with the formats label followed by "60%\tA" and "40%\tB" lines.
            if ((parse != null) && (parse.indexOf('{') != -1))
            {
                int startIndex = parse.indexOf('{');

                inferredDatatypeChanged = parse.substring(0, startIndex);

                String data = parse.substring(startIndex + 1);

                StringBuilder ttip = new StringBuilder();

                ttip.append(formats + ": \n");

                int end = data.indexOf('}');
                float firstSevenPercentage = 0f;
                float totalPercentageSum = 0f;
                float othersPercentage = 0f;
                int toolTipCount = 0;

                while (end != -1)
                {
                    String point = data.substring(0, end);
                    int split = point.indexOf(": ");

                    // An entry without ": " stops parsing. Entries parsed before it are kept.
                    if (split == -1)
                    {
                        break;
                    }

                    String format = point.substring(0, split);
                    String percent = point.substring(split + 2);
                    String percentageValue = "0";
                    // An entry with no '%' adds 0 to both sums, while its text after ": " is still
                    // listed.
                    int percentagePosition = point.indexOf("%");

                    if (percentagePosition != -1)
                    {
                        percentageValue = point.substring(split + 2, percentagePosition);
                    }
                    toolTipCount++;
                    totalPercentageSum += Float.valueOf(percentageValue);
                    // Only the first seven entries are listed, but every entry is added to
                    // totalPercentageSum.
                    if (toolTipCount <= 7)
                    {
                        firstSevenPercentage += Float.valueOf(percentageValue);
                        ttip.append(percent);
                        ttip.append("\t");
                        ttip.append(format);
                        ttip.append("\n");
                    }
                    startIndex = data.indexOf('{');
                    if (startIndex == -1)
                    {
                        break;
                    }

                    data = data.substring(startIndex + 1);
                    end = data.indexOf('}');
                }

                // The remainder is the total minus the first seven and is printed as a float. For
                // example, nine entries totaling 100 whose first seven sum to 92 give an "8.0%"
                // line for the others label.
                if (toolTipCount > 7)
                {
                    othersPercentage = totalPercentageSum - firstSevenPercentage;
                    ttip.append(othersPercentage + "%");
                    ttip.append("\t");
                    ttip.append(others);
                    ttip.append("\n");
                }

                inferredDatatypeComment = ttip.toString();
            }

            PublishDocument.TextOption[] linkToPatternTextOptions = null;
            PublishDocument.TextOption[] linkToValuesTextOptions = null;
            PublishDocument.TextOption[] commentTextOptions = null;

            // The documented type drops any existing "(...)" suffix and then always gets the
            // precision, plus the scale when the scale is non-zero. For example, "decimal(10,2)"
            // with precision 12 and scale 3 becomes "decimal(12,3)", and a null type with
            // precision 50 and scale 0 becomes "N/A(50)".
            String docDt = pColSmry.getFieldType();

            if (docDt == null)
            {
                docDt = "N/A";
            }

            if (docDt.indexOf("(") != -1)
            {
                docDt = docDt.substring(0, docDt.indexOf("("));
            }

            if (pColSmry.getScale() != 0)
            {
                docDt = docDt + "(" + String.valueOf(pColSmry.getPrec()) + "," + String.valueOf(pColSmry.getScale())
                        + ")";
            }
            else
            {
                docDt = docDt + "(" + String.valueOf(pColSmry.getPrec()) + ")";
            }

            if (pColSmry.isProfiled())
            {
                // The column-name cell links to a pattern anchor only when domain inference
                // properties exist. The unique-values cell always links to a values anchor. Both
                // anchor names are a prefix plus the raw column name.
                if (pColSmry.getDomainInferenceProperties() != null)
                {
                    linkToPatternTextOptions = new PublishDocument.TextOption[] {
                            new PublishDocument.TextOption(PublishDocument.TextOptionType.GOTO_ANCHOR,
                                    "PATTERN" + pColSmry.getProfileColumn())
                    };
                }
                linkToValuesTextOptions = new PublishDocument.TextOption[] {
                        new PublishDocument.TextOption(PublishDocument.TextOptionType.GOTO_ANCHOR,
                                "VALUES" + pColSmry.getProfileColumn())
                };
            }

            if (inferredDatatypeComment != null)
            {
                commentTextOptions = new PublishDocument.TextOption[] {
                        new PublishDocument.TextOption(PublishDocument.TextOptionType.COMMENT, inferredDatatypeComment)
                };
            }

            // Cell order matches tableHeaders. Distinct and null counts of zero or less show "-".
            // The column name and the min and max values are escaped for control characters, and
            // the inferred datatype cell carries the formats comment when there is one.
            cellArray = new PublishCell[] {
                    new PublishCell(ProfileExportUtil.escapeControlCharacters(pColSmry.getProfileColumn()),
                            linkToPatternTextOptions),
                    new PublishCell(pColSmry.getDistinct() > 0 ? (pColSmry.getDistinct() + "") : "-",
                            linkToValuesTextOptions),
                    new PublishCell(pColSmry.getPercentDistinct()),
                    new PublishCell(pColSmry.getNulls() > 0 ? (pColSmry.getNulls() + "") : "-"),
                    new PublishCell(pColSmry.getPercentNull()),
                    new PublishCell(inferredDatatypeChanged, commentTextOptions),
                    new PublishCell(inferredDataTypePercent), new PublishCell(docDt),
                    new PublishCell(ProfileExportUtil.escapeControlCharacters(pColSmry.getMinValue())),
                    new PublishCell(ProfileExportUtil.escapeControlCharacters(pColSmry.getMaxValue())),
                    new PublishCell(pColSmry.getLastRunTime()),
            };
        }
        else
        {
            cellArray = new PublishCell[] {
                    new PublishCell(ProfileExportUtil.escapeControlCharacters(pColSmry.getProfileColumn())),
                    new PublishCell("N/A"),
                    new PublishCell("-"),
                    new PublishCell("N/A"),
                    new PublishCell("-"),
                    new PublishCell("N/A"),
                    new PublishCell("-"),
                    new PublishCell("N/A"),
                    new PublishCell("N/A"),
                    new PublishCell("N/A"),
                    new PublishCell("N/A")
            };
        }
        sourcePublishTable.addRowData(cellArray);
    }

    @Override
    protected String getPageHeaderText()
    {
        // The page header is a localized message filled with the profile name.
        return ProfileExportUtil.getMessage(IdpMsg.EXPORT_TO_EXCEL_PROFILING_PAGE_HEADER,
                locale,
                profileSummaryInfo.getProfileName());
    }

    @Override
    protected String getProductName()
    {
        return null;
    }

    @Override
    protected boolean showProductNameTitle()
    {
        return true;
    }

    /**
     * Rows with a null rule id sort before all others. Two rule outputs compare by the rule names
     * that mapColumnNameToRuleName gives for their profile columns, using case-sensitive
     * String.compareTo. Collections.sort is stable, so rows of the same rule keep their original
     * relative order.
     */
    private class ProfileColumnSummaryInfoComparator implements Comparator<ProfileColumnSummaryInfo>
    {
        @Override
        public int compare(ProfileColumnSummaryInfo o1, ProfileColumnSummaryInfo o2)
        {
            String v1 = o1.getRuleId();
            String v2 = o2.getRuleId();

            if (v1 == null)
            {
                return (v2 == null) ? 0 : -1;
            }

            if (v2 == null)
            {
                return 1;
            }

            String ruleName1 = mapColumnNameToRuleName.get(o1.getProfileColumn());
            String ruleName2 = mapColumnNameToRuleName.get(o2.getProfileColumn());

            return ruleName1.compareTo(ruleName2);
        }
    }
}
