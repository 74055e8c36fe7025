/*
 * Enumerates the kinds of script list: all, recent, shared, on-device and trashed.
 */
package com.taldevik.script.fragment;

public enum ScriptListType {
    ALL,
    RECENT,
    SHARED_WITH_ME,
    ON_DEVICE,
    TRASH
}
