/*
 * One-method callback interface that is passed a ProfileInfo on each update.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.model.ProfileInfo;

public interface MappingStatusChangeListener {

    void update(ProfileInfo pi);

}
