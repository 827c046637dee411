/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.variable;

public class NoSuchVariableException extends Exception {
    public NoSuchVariableException(String variable, String message) {
        super(variable + ": " + message);
    }
}
