/*
 * Gathers what an export of profile results takes from its caller: the output file name and
 * folder, a locale split into language, country and variant, and profile details (name,
 * description, location, type, link and last change time). All fields are strings with plain
 * accessors, and none of them is checked or parsed here.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * What a caller gives an export of profile results: the file name and folder, the locale of the
 * texts, and the profile details written into the workbook.
 */
public class ProfileExportContext extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileExportContext> ICLASS = new IClass<ProfileExportContext>(ProfileExportContext.class);

	/**
	 * File name and folder are stored apart; ProfileExportDetail holds a similar pair as
	 * exportFileName and exportFilePath.
	 */
	private String exportFileName;
	private String fileLocation;
	/**
	 * Language, country and variant are kept apart, in the three-part shape of java.util.Locale.
	 * None of them has a default, so any part that is never set stays null.
	 */
	private String localeLanguage;
	private String localeCountry;
	private String localeVariant;
	private String profileName;
	private String profileDesc;
	private String location;
	/**
	 * A free string; no set of allowed values is enforced here.
	 */
	private String type;
	private String profileUrl;
	/** Epoch milliseconds as a decimal string. */
	private String lastModifiedOn;

	public String getExportFileName() {
		return exportFileName;
	}

	public void setExportFileName(String exportFileName) {
		this.exportFileName = exportFileName;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public String getLocaleLanguage() {
		return localeLanguage;
	}

	public void setLocaleLanguage(String localeLanguage) {
		this.localeLanguage = localeLanguage;
	}

	public String getLocaleCountry() {
		return localeCountry;
	}

	public void setLocaleCountry(String localeCountry) {
		this.localeCountry = localeCountry;
	}

	public String getLocaleVariant() {
		return localeVariant;
	}

	public void setLocaleVariant(String localeVariant) {
		this.localeVariant = localeVariant;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getProfileDesc() {
		return profileDesc;
	}

	public void setProfileDesc(String profileDesc) {
		this.profileDesc = profileDesc;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	/**
	 * Returned as the stored string. Turning it into a number with Long.parseLong throws
	 * NumberFormatException when it is null or is not all digits.
	 */
	public String getLastModifiedOn() {
		return lastModifiedOn;
	}

	public void setLastModifiedOn(String lastModifiedOn) {
		this.lastModifiedOn = lastModifiedOn;
	}
}
