/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.action;

import java.awt.Frame;
import javax.swing.ImageIcon;
import javax.swing.JDialog;

public interface CustomTaskActionUI {
    String getName();

    String getDescription();

    ImageIcon getIcon();

    JDialog getDialog(Frame parent);
}
