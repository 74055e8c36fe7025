/*
 * Lists sync phases: fetching the list, syncing, finishing, and failures of general, HTTP and
 * authentication kinds.
 */
package com.taldevik.sync;

public enum SyncPhaseEnum {
    SYNC_PHASE_FETCHING_LIST,
    SYNC_PHASE_SYNCING,

	SYNC_PHASE_FINISHED,
	
    SYNC_PHASE_FAILED,
    SYNC_PHASE_AUTHENTICATION_REQUESTED,
    SYNC_PHASE_AUTHENTICATION_FAILED,
	SYNC_PHASE_HTTP_FAILED,
	SYNC_PHASE_AUTHENTICATION_TROUBLE
}
