/*
 * Holds a record group's identifier, its function result rows, and the StringValue entries that
 * give the strings behind the rows' short codes.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.List;

/**
 * The function results of a record group, and the strings that their short codes stand for.
 */
public class ProfileRecordGroupDetails extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileRecordGroupDetails.class);

	private ProfileRecordGroupIdentifier identity;
	/**
	 * The rows are typed as the base FunctionResultSummaryDetails, so the list can hold both field
	 * and record variants, and a reader needs the runtime type to reach a subclass's summaries.
	 */
	private final List<FunctionResultSummaryDetails> resultsSummaryDetails = containment();
	/**
	 * Both lists are final with no setters, and their getters return the lists themselves.
	 */
	private final List<StringValue> stringValues = containment();

	public ProfileRecordGroupIdentifier getIdentity() {
		return identity;
	}

	public void setIdentity(ProfileRecordGroupIdentifier identity) {
		this.identity = identity;
	}

	public List<FunctionResultSummaryDetails> getResultsSummaryDetails() {
		return resultsSummaryDetails;
	}

	public List<StringValue> getStringValues() {
		return stringValues;
	}
}
