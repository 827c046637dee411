/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext;

import javax.swing.ImageIcon;

public interface CustomAssertionUI {
    AssertionEditor getEditor(CustomAssertion assertion);

    ImageIcon getSmallIcon();

    ImageIcon getLargeIcon();
}
