/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext;

import com.dalretec.policy.assertion.ext.message.CustomPolicyContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ServiceInvocation {
    protected CustomAssertion customAssertion;
    private final List<String> auditWarnings = new ArrayList<>();

    public void setCustomAssertion(CustomAssertion customAssertion) {
        this.customAssertion = customAssertion;
    }

    public abstract CustomAssertionStatus checkRequest(CustomPolicyContext context);

    public boolean loadsMessagePartsIntoMemory() {
        return true;
    }

    protected void auditWarn(String message) {
        auditWarnings.add(message);
    }

    /** What the host's audit log took from this invocation. */
    public List<String> getAuditWarnings() {
        return auditWarnings;
    }
}
