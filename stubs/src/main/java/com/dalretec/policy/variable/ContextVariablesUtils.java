/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.variable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContextVariablesUtils {
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");

    private ContextVariablesUtils() {
    }

    /** @return the names inside ${...}; none for null or plain text */
    public static String[] getReferencedNames(String text) {
        if (text == null) return new String[0];
        Matcher matcher = REFERENCE.matcher(text);
        return matcher.results().map(result -> result.group(1).trim()).toArray(String[]::new);
    }
}
