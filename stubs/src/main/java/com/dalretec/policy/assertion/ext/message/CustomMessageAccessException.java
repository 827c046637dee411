/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.message;

public class CustomMessageAccessException extends Exception {
    public CustomMessageAccessException(String message) {
        super(message);
    }
}
