package com.valmeto.profiling.services.apiimpl.export;

/**
 * One aggregate statistic of a column for the statistics sheet, such as "Average", "Median" or a
 * "Top"/"Bottom" rank value. The attribute carries the rank count N of a "Top" or "Bottom" entry;
 * the further rank values follow with an empty name.
 */
public class ProfileAggregatePropertiesInfo {
	private int rowIdentifier;
	private String propertyName;
	private String propertyValue;
	private String propertyAttribute;

	public int getRowIdentifier() {
		return rowIdentifier;
	}

	public void setRowIdentifier(int rowIdentifier) {
		this.rowIdentifier = rowIdentifier;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public String getPropertyAttribute() {
		return propertyAttribute;
	}

	public void setPropertyAttribute(String propertyAttribute) {
		this.propertyAttribute = propertyAttribute;
	}
}
