/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.message;

public interface CustomContentType {
    boolean isXml();

    boolean isJson();

    String getFullValue();
}
