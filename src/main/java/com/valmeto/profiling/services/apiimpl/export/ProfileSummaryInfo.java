/*
 * A mutable bean holding summary data for a profile: a profiled flag, descriptive strings, a row
 * count, per-column summaries and a list of DerivedFieldSet. Every field has a plain getter and
 * setter with no validation, conversion or copying. Fields start at Java defaults (false, 0, null)
 * until set, so readers must handle null strings, arrays and lists.
 */
package com.valmeto.profiling.services.apiimpl.export;

import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;

import java.util.List;

public class ProfileSummaryInfo
{
	// To address profile status
	private boolean profiled;	
	/**
	 * Held as a String rather than a date type, so no parsing or format check happens here;
	 * readers get back exactly the text the caller set, in whatever format that is.
	 */
	private String profileLastModified; 
	// To address profile information 
	private String profileCreatedBy;
	private String profileLastRun;
	private String profileName;
	private String dataSourceName;
	private String profileType;
	private String profileDescription;
	private String profileLocation;
	private String activeFilterName;
	private String activeFilterCondition;
	private String samplingType;
	/**
	 * Stored as a plain string with no check that it is well formed.
	 */
	private String linkToProfile;
	// To address profile summary 
	private long profiledRows;
	
	/**
	 * The setter keeps the caller's array and the getter hands the same array back, so changing an
	 * element after setting it changes what every reader sees. The array is null, not empty, until
	 * set.
	 */
	private ProfileColumnSummaryInfo[] allProfileColumnSummary;	
	/**
	 * Like the array above, the list is kept by reference and is null rather than empty until
	 * setRuleFields is called.
	 */
	private List<DerivedFieldSet> ruleFields;
	
	public boolean isProfiled()
	{
		return profiled;
	}
	public void setProfiled(boolean profiled)
	{
		this.profiled = profiled;
	}
	public String getProfileLastModified()
	{
		return profileLastModified;
	}
	public void setProfileLastModified(String profileLastModified)
	{
		this.profileLastModified = profileLastModified;
	}
	public String getProfileCreatedBy()
	{
		return profileCreatedBy;
	}
	public void setProfileCreatedBy(String profileCreatedBy)
	{
		this.profileCreatedBy = profileCreatedBy;
	}
	public String getProfileLastRun()
	{
		return profileLastRun;
	}
	public void setProfileLastRun(String profileLastRun)
	{
		this.profileLastRun = profileLastRun;
	}
	public String getProfileName()
	{
		return profileName;
	}
	public void setProfileName(String profileName)
	{
		this.profileName = profileName;
	}
	public String getDataSourceName()
	{
		return dataSourceName;
	}
	public void setDataSourceName(String dataSourceName)
	{
		this.dataSourceName = dataSourceName;
	}
	public String getProfileType()
	{
		return profileType;
	}
	public void setProfileType(String profileType)
	{
		this.profileType = profileType;
	}
	public String getProfileDescription()
	{
		return profileDescription;
	}
	public void setProfileDescription(String profileDescription)
	{
		this.profileDescription = profileDescription;
	}
	public String getProfileLocation()
	{
		return profileLocation;
	}
	public void setProfileLocation(String profileLocation)
	{
		this.profileLocation = profileLocation;
	}
	public String getActiveFilterName()
	{
		return activeFilterName;
	}
	public void setActiveFilterName(String activeFilterName)
	{
		this.activeFilterName = activeFilterName;
	}
	public String getActiveFilterCondition()
	{
		return activeFilterCondition;
	}
	public void setActiveFilterCondition(String activeFilterCondition)
	{
		this.activeFilterCondition = activeFilterCondition;
	}
	public String getSamplingType()
	{
		return samplingType;
	}
	public void setSamplingType(String samplingType)
	{
		this.samplingType = samplingType;
	}
	public String getLinkToProfile()
	{
		return linkToProfile;
	}
	public void setLinkToProfile(String linkToProfile)
	{
		this.linkToProfile = linkToProfile;
	}
	public long getProfiledRows()
	{
		return profiledRows;
	}
	public void setProfiledRows(long profiledRows)
	{
		this.profiledRows = profiledRows;
	}	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public ProfileColumnSummaryInfo[] getAllProfileColumnSummary()
	{
		return allProfileColumnSummary;
	}
	public void setAllProfileColumnSummary(
			ProfileColumnSummaryInfo[] allProfileColumnSummary)
	{
		this.allProfileColumnSummary = allProfileColumnSummary;
	}
	public List<DerivedFieldSet> getRuleFields()
	{
		return ruleFields;
	}
	/**
	 * Keeps the given list object as is; later changes to that list show through getRuleFields.
	 */
	public void setRuleFields(List<DerivedFieldSet> ruleFields)
	{
		this.ruleFields = ruleFields;
	}	
}
