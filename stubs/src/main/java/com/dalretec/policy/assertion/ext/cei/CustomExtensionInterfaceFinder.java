/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.cei;

/** The console's look-up of the gateway's extension interfaces; the host puts it into the console context. */
public interface CustomExtensionInterfaceFinder {
    String CONSOLE_CONTEXT_KEY = "customExtensionInterfaceFinder";

    <T> T getExtensionInterface(Class<T> interfaceClass);
}
