package de.ralvono.android.aoe.exception;

/**
 * An exception which is thrown when requesting a non existing endpoint.
 *
 */

public class EndpointException extends Exception {
    String mMissingEndpoint;

    public EndpointException(String name) {
        this.mMissingEndpoint = name;
    }

    @Override
    public String getLocalizedMessage() {
        return "Cannot find endpoint with name '" + mMissingEndpoint + "'. " +
                "Please check if your AbstractApi implementation calls addEndpoint().";
    }
}
