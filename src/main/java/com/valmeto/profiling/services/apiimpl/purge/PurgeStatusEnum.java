/*
 * Lists the states a purge can be in and maps a stored name back to its constant.
 */
package com.valmeto.profiling.services.apiimpl.purge;

public enum PurgeStatusEnum {
	QUEUED, RUNNING, SUSPENDED, ROLLED_BACK, COMPLETED, ERROR, CANCELLED;
	/**
	 * Exact, case-sensitive comparison against each constant name. Null or an unknown name returns
	 * null, where valueOf would throw IllegalArgumentException.
	 */
	public static PurgeStatusEnum getPurgeStatusByName(String purgeStatusName) {
		if(QUEUED.name().equals(purgeStatusName)) {
			return QUEUED;
		}
		if(RUNNING.name().equals(purgeStatusName)) {
			return RUNNING;
		}
		if(SUSPENDED.name().equals(purgeStatusName)) {
			return SUSPENDED;
		}
		if(ROLLED_BACK.name().equals(purgeStatusName)) {
			return ROLLED_BACK;
		}
		if(COMPLETED.name().equals(purgeStatusName)) {
			return COMPLETED;
		}
		if(ERROR.name().equals(purgeStatusName)) {
			return ERROR;
		}
		if(CANCELLED.name().equals(purgeStatusName)) {
			return CANCELLED;
		}
		return null;
	}

}
