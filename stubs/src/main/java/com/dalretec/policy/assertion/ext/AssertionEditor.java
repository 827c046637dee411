/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext;

public interface AssertionEditor {
    /** Shows the editor; a modal one returns when it closes. */
    void edit();
}
