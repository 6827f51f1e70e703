/*
 * Builds the profile export workbook by driving a PublishDocument through a fixed order of pages:
 * summary, value frequency, patterns, statistics and properties, followed by the summary
 * information and the end of the document. Value-frequency data is spread over as many sheets as
 * the per-sheet row limit requires. populateTotalValueFrequencyRecord first sums a capped distinct
 * count per profiled column, the sheet count is derived from that sum, and one empty sheet plus
 * one temp XML file are created per sheet. ProfileExportUtil then fills those files, receiving the
 * per-column map that says how many rows each column gets.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.services.model.ProfileExportDetail;
import com.valmeto.tools.export.ExcelDocument;
import com.valmeto.tools.export.PublishDocument;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProfilePublisher {

	private ProfileSummaryInfo profileSummaryInfo;
	private String profileResultsExportPath;
	private String tempXMLFileName;
	private Locale locale;
	private CodePage codePage;

	private PublishDocument document;

	// profile export detail
	ProfileExportDetail exportResults;

	// for every column, store the total row 
	Map<String, Long> columnNameAndTotalRowsMap = new HashMap<String, Long>();

	/**
	 * Running sum of the capped distinct counts; it is only ever added to, and it sets the number
	 * of value-frequency sheets.
	 */
	int totalRowsforAllColumns; 
	/**
	 * Filled by publishDocument, so both getters return null before it runs.
	 */
	private String[] sheetRefArray;
	private File[] tmpXMLFileArray;
	/**
	 * Encoding passed to ProfileExportUtil for the temp XML files.
	 */
	static final String XML_ENCODING = "UTF-8";

	public String[] getSheetRefArray() {
		return sheetRefArray;
	}

	public File[] getTmpXMLFileArray() {
		return tmpXMLFileArray;
	}

	public ProfilePublisher(ProfileSummaryInfo profileSummaryInfo,
			String profileResultsExportPath, String tempXMLFileName, ProfileExportDetail exportResults, Locale locale,
			CodePage codePage) {
		this.profileSummaryInfo = profileSummaryInfo;
		this.profileResultsExportPath = profileResultsExportPath;
		this.tempXMLFileName = tempXMLFileName;
		this.exportResults = exportResults;
		this.locale = locale;
		this.codePage = codePage;
	}

	/**
	 * The document is stored first because the private helpers publish into this field.
	 */
	public void publishDocument(PublishDocument document) {
		this.document = document;

		beginPublishing();

		ColumnProfilingPublishingPage columnProfilingPage = new ColumnProfilingPublishingPage(
				profileSummaryInfo, locale);
		columnProfilingPage.publishPage(document);

		// Must come before the sheet count below, which is derived from the total this call
		// builds.
		populateTotalValueFrequencyRecord();
		
		// total sheets, each value frequency sheet holds at most 1040000 rows
	    int numberOfValueFrequencySheets = totalRowsforAllColumns / ColumnProfileValuesPublishingPage.MAX_ROWS_IN_ONE_EXCEL_SHEET;
		
		// Rounds up. With a limit of 1,000 and 2,500 total rows, the division gives 2 and the
		// remainder of 500 adds a third sheet. A total of 0 gives no sheets, empty arrays and no
		// loop passes.
		if (totalRowsforAllColumns % ColumnProfileValuesPublishingPage.MAX_ROWS_IN_ONE_EXCEL_SHEET > 0)
			numberOfValueFrequencySheets++;

		// sheetRefArray holds the sheet reference names used in the final publisher
		// tmpXMLFileArray contains all the temp file object
		sheetRefArray = new String[numberOfValueFrequencySheets];
		tmpXMLFileArray = new File[numberOfValueFrequencySheets];
		String[] sheetNameArray = new String[numberOfValueFrequencySheets];
				
		// create empty sheets and respective xml files, pass them to export util for value frequency
		
		for (int sheetNumber = 0; sheetNumber < numberOfValueFrequencySheets; sheetNumber++) {

			// The sheet reference is read right after this page is published, so the two calls
			// must stay in this order.
			ColumnProfileValuesPublishingPage columnProfileValuesPage = new ColumnProfileValuesPublishingPage(sheetNumber, locale);
			columnProfileValuesPage.publishPage(document);

			// The cast requires an ExcelDocument, and any other PublishDocument type throws
			// ClassCastException; the first character of the reference name is dropped.
			sheetRefArray[sheetNumber] = ((ExcelDocument) document).getSheetRefName().substring(1);
			// maintain an array of temp xml file
			File exportFile = new File(profileResultsExportPath + File.separator + tempXMLFileName  + sheetNumber+System.nanoTime() + ".xml" );
			// The file name joins the sheet number and System.nanoTime() with no separator, so
			// names vary between sheets and between runs.
			tmpXMLFileArray[sheetNumber] = exportFile; 

			sheetNameArray[sheetNumber] = columnProfileValuesPage.getPageName(); 
		}

		// populate the temp xml file with value frequency pairs
		ProfileExportUtil.populateTmpXMLForValueFrequency(exportResults, sheetNameArray, tmpXMLFileArray, profileSummaryInfo,columnNameAndTotalRowsMap, XML_ENCODING, document, locale, codePage);
         
		// These pages are published after the value-frequency sheets, so they follow them in the
		// document.
		ColumnProfilePatternsPublishingPage columnProfilePatternsPage = 
				new ColumnProfilePatternsPublishingPage(profileSummaryInfo, locale);
		columnProfilePatternsPage.publishPage(document);

		ColumnProfileStatisticsPublishingPage columnProfileStatisticsPage = 
				new ColumnProfileStatisticsPublishingPage(profileSummaryInfo, locale);
		columnProfileStatisticsPage.publishPage(document);


		ColumnProfilePropertiesPublishingPage propertiesPage = 
				new ColumnProfilePropertiesPublishingPage(profileSummaryInfo, locale);

		propertiesPage.publishPage(document);

		// Must precede finishPublishing, which ends the document.
		setSummaryInformation();

		finishPublishing();
	}

	private void beginPublishing() {
		document.start("Profile Summary");
	}

	/**
	 * The revision is the current time in Date.toString form, the subject is null and the keywords
	 * are empty.
	 */
	private void setSummaryInformation() {
		String title = "Profile Summary";
		String subject = null;
		String category = profileSummaryInfo.getProfileType();
		String comments = profileSummaryInfo.getProfileDescription();
		String keywords = "";
		String author = profileSummaryInfo.getProfileCreatedBy();
		String revision = new Date().toString();

		document.setSummaryInformation(title, subject, category, comments,
				keywords, author, revision);
	}

	private void finishPublishing() {
		document.end();
	}

	/**
	 * Reads the MaxValueFrequencyPairs property, defaulting to 16000; a non-numeric value makes
	 * parseLong throw. For each profiled column it records the smaller of the distinct count and
	 * that limit, so with the default, 50,000 distinct values record 16,000 and 300 record 300.
	 * Unprofiled columns are left out of both the map and the total.
	 */
	private void populateTotalValueFrequencyRecord() {

		// how many records max can be loaded
		long maxValueFrequencyToLoad = Long.parseLong(PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", "16000"));
		long distinctRows = 0;

		ProfileColumnSummaryInfo[] profileColumnSummaryInfos = profileSummaryInfo
				.getAllProfileColumnSummary();

		for (ProfileColumnSummaryInfo pColSmry : profileColumnSummaryInfos) {
			if (pColSmry.isProfiled()) {
				distinctRows = (pColSmry.getDistinct()
						< maxValueFrequencyToLoad ? pColSmry.getDistinct()
								: maxValueFrequencyToLoad);
				columnNameAndTotalRowsMap.put(pColSmry.getProfileColumn(),
						distinctRows);
				totalRowsforAllColumns += distinctRows;
			}
		}
	}
}
