package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.model.ProfileMappingInfo;

/**
 * Implementations receive the current information of a profile mapping through update().
 */
public interface ProfileMappingStatusChangeListener {
	/**
	 * Callback invoked with the current information of a profile mapping.
	 * 
	 * @param profileMappingInfo
	 */
	public void update(final ProfileMappingInfo profileMappingInfo);
}
