package de.ralvono.android.aoe.model;

/**
 * Interface for models that should be synched to the server
 *
 */
public interface SyncDirty {

    /**
     * Sets the state and tells the sync service that it should be synched with server
     */
    void setDirty();

    /**
     * Clears the dirty or any state so the service ignores this objects for synching
     */
    void clearDirty();

}
