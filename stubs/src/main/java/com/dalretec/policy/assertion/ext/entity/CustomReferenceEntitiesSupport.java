/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.entity;

import java.io.Serializable;

/** Holds an entity's references to other entities; the plug-in's entities refer to none. */
public class CustomReferenceEntitiesSupport implements Serializable {
    private static final long serialVersionUID = 1L;
}
