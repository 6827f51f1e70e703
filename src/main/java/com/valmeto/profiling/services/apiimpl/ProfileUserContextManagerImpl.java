package com.valmeto.profiling.services.apiimpl;

import com.valmeto.repository.models.permission.Recipient;

public class ProfileUserContextManagerImpl {

    /**
     * Each thread sees only the user it set. A pooled thread keeps its user until
     * removeLoggedInUser runs, so later work on that thread would still see it.
     */
    private static ThreadLocal<Recipient> threadLocalProfileUserContext = new ThreadLocal<Recipient>();

    /**
     * Gets the thread local logged in user
     */
    public static Recipient getThreadLocalLoggedInUser() {
        return threadLocalProfileUserContext.get();
    }

    /**
     * Sets the thread local logged in user
     */
    public static void setThreadLocalLoggedInUser(Recipient loggedInUser) {
        threadLocalProfileUserContext.set(loggedInUser);
    }

    /**
     * Removes the current thread local logged in user
     */
    public static void removeLoggedInUser() {
    	threadLocalProfileUserContext.remove();
    }
}
