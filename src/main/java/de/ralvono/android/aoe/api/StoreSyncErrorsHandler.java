/*
 * Callback that receives a list of sync errors in order to store them.
 */
package de.ralvono.android.aoe.api;

import java.util.List;

public interface StoreSyncErrorsHandler {
    void storeSyncErrors(List<SyncError> syncErrors);
}
