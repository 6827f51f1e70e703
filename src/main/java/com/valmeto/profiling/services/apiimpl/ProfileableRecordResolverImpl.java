package com.valmeto.profiling.services.apiimpl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.profiling.mapping.utils.ProfileableRecordResolver;
import com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAO;

import java.util.List;

/**
 * Implements ProfileableRecordResolver service to resolve profileable record IDs.
 */
public class ProfileableRecordResolverImpl implements ProfileableRecordResolver {
    /**
     * The DAO is supplied by the caller and used for every lookup.
     */
    private PersistentQueueManagerDAO pqDAO;

    /**
     * Instantiates the resolver where DAO is provided by caller.
     * @param pqDAO
     */
    public ProfileableRecordResolverImpl(PersistentQueueManagerDAO pqDAO) {
        this.pqDAO = pqDAO;
    }

    /**
     * Resolves profileable record IDs into special virtual ProfileableRecord objects.
     */
    @Override
    public List<ProfileableRecord> resolveProfileableRecords(VirtualProfileTask virtualProfileTask, List<String> profileableRecordIDs){
        IMFRuntime imfRuntime = IMFRuntime.getInstance();
        // The task's identity is turned into its string ID, which keys the DAO lookup.
        String profileTaskID = imfRuntime.identityToString(imfRuntime.getIObjectInfo(virtualProfileTask).getIdentity());
        // The DAO does the matching of the task ID and record IDs into records.
        return pqDAO.pickProfileableRecords(profileTaskID, profileableRecordIDs);
    }
}
