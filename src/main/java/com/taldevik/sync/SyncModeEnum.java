package com.taldevik.sync;

/**
 * One action per item. Per its comment, only SYNC_MODE_CONFLICT cannot be settled automatically.
 */
public enum SyncModeEnum {
    SYNC_MODE_IGNORE,			// do nothing (nothing changed at all)
    SYNC_MODE_UPLOAD,			// upload local to cloud
    SYNC_MODE_DOWNLOAD,			// download cloud to local
    SYNC_MODE_UPLOAD_NEW,		// upload local to cloud, as a new item (no UUID to start)
    SYNC_MODE_DELETE_LOCAL,		// delete local (the cloud item was deleted)
    SYNC_MODE_DELETE_CLOUD,		// delete cloud (the local item was deleted)
    SYNC_MODE_RENAME,			// rename an item (both actually changed, but just the filename will change)
    SYNC_MODE_CONFLICT			// situation unable to be resolved automatically (two-way data divergence)
}
