/*
 * Declares the callback through which profiling progress is reported. The status, error-message
 * and cancellation setters return the callback, so calls can be chained. Processed-column updates,
 * listener notification, log file name and error codes are separate void calls.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.model.ProfileInfo;
import com.valmeto.profiling.services.model.ProfileStatus;
import com.valmeto.profiling.services.model.Status;

public interface ProfileStatusCallback {
	ProfileStatusCallback updateStatus(Status state);
	ProfileStatusCallback updateErrorMessage(String errorMessage);
	ProfileStatusCallback updateIsProfileCancelled(boolean isProfileCancelled);
	void updateProcessedColumns(int processedColumns);
	void notifyProfileMappingStatusChangeListeners(ProfileInfo pi);
	ProfileStatus getProfileStatus();
	void setLogFileName(String logFileName);
	String getLogFileName();
	void populateErrorStatusCode(String errorCode, String errorMessage);
}
