/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.entity;

public interface CustomEntityDescriptor {
    <R> R getProperty(String name, Class<R> type);

    <R> R getUiObject(String name, Class<R> type);
}
