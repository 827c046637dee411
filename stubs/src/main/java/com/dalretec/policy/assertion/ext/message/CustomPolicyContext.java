/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.message;

import com.dalretec.policy.variable.NoSuchVariableException;

import java.io.IOException;

public interface CustomPolicyContext {
    Object getVariable(String name);

    CustomMessage getMessage(String name) throws NoSuchVariableException;

    String expandVariable(String text);

    CustomContentType createContentType(String value) throws IOException;
}
