package com.valmeto.profiling.services.model;

/**
 * The state of a profile, a profile task, a mapping or an export. The persistent queue stores the
 * names (QUEUED, RUNNING, RESULT_SUCCESS, SUCCESS, FAILURE, TERMINATED, CANCELLING) in its tables.
 */
public enum Status {
	/** Waiting in the queue of this service. */
	QUEUED,
	/** Waiting in the persistent queue to be picked. */
	QUEUED_PQ,
	INITIALIZING,
	RUNNING,
	/** The mappings are done and the results are being written. */
	RESULT_SUCCESS,
	SUCCESS,
	FAILURE,
	CANCELLING,
	TERMINATED,
	/** Nothing is known to run: unknown tasks and profiles without tasks. */
	NOT_RUNNING,
	/** Every task of the profile has ended. */
	COMPLETED
}
