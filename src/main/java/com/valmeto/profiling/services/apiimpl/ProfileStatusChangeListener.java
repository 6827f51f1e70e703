package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.model.ProfileInfo;

import java.util.List;

/**
 * Listener which listens to change in profile status.
 *
 */
public interface ProfileStatusChangeListener {
    /**
     * There are two overloads: one takes a single profile's info, the other a batch of profile
     * IDs.
     */
    public void update(ProfileInfo profileInfo, boolean finalNotificationToListener);

    public void update(List<String> profileIds, boolean localInstanceShutdown);
}
