/*
 * Lets callers hand a response handler the user after construction.
 */
package de.ralvono.android.aoe.api;

import de.ralvono.android.aoe.model.AbstractUserModel;

public interface ResponseHandlerWithUser {
    void setUser(AbstractUserModel user);
}
