/*
 * Supplies the console with a localized name, description and icon for a task action, and builds
 * the DFDL processor manager dialog when the action is opened. A static initializer fills the key
 * fields once at class load; the name, description and icon are then looked up through those keys.
 * The console context must be handed over through setConsoleContextUsed before getDialog, or the
 * dialog receives null.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import com.dalretec.custom.assertions.dfdl.transform.common.ResourceUtil;
import com.dalretec.policy.assertion.ext.action.CustomTaskActionUI;
import com.dalretec.policy.assertion.ext.cei.UsesConsoleContext;

import java.awt.Frame;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

/**
 * Task action that opens the DFDL processor manager dialog.
 */
public class DFDLProcessorTaskActionUI implements CustomTaskActionUI, UsesConsoleContext, Serializable {

    
    private static final String ACTION_NAME;
    private static final String DESCRIPTION;
    private static final String KEY_PREFIX;
    /**
     * Index 0 is the bundle key for the name, 1 for the description, and 2 the classpath path of
     * the icon.
     */
    private static final String[] resourceKeys;


    private static final long serialVersionUID = -6418362520759180491L;

    /**
     * Transient, so it is null after deserialization until the console sets it again.
     */
    private transient Map consoleContext;

    @Override
    public String getName() {
        // ResourceBundle.getString throws MissingResourceException if the key is absent from the
        // bundle.
        return ResourceUtil.getGuiResourceBundle().getString(resourceKeys[0]);
    }

    @Override
    public String getDescription() {
        return ResourceUtil.getGuiResourceBundle().getString(resourceKeys[1]);
    }



    @Override
    public ImageIcon getIcon() {
        // The icon is optional: a missing resource yields a null URL and a null icon instead of an
        // exception.
        final URL url = this.getClass().getClassLoader().getResource(resourceKeys[2]);
        return url != null ? new ImageIcon(url) : null;
    }

    @Override
    public JDialog getDialog(Frame parent) {
        // Builds a new dialog on each call, using the context held at that moment.
        return new DFDLProcessorManagerDialog(parent, consoleContext);

    }

    @Override
    public void setConsoleContextUsed(Map consoleContext) {
        this.consoleContext = consoleContext;

    }



    // Converts an encoded string to chars; a string shorter than two chars has its first char masked
    private static char[] toCharBuffer(final String str)
    {
        final char[] chars = str.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x2c;
        }
        return chars;
    }

    // Decodes chars in place with a repeating five-value XOR key
    private static String toStringValue(final char[] inArray)
    {
        final int len = inArray.length;
        for(int i=0; i<len; i++)
        {
            int xor;

            // The key position repeats every five chars, so index 7 uses the same value as index 2
            // (7 % 5 = 2).
            switch(i%5)
            {
                case 0 : xor = 0x0000000B; break;
                case 1 : xor = 0x0000007F; break;
                case 2 : xor = 0x00000001; break;
                case 3 : xor = 0x0000003D; break;
                default: xor = 0x0000002C; break;
            }
            char ch = inArray[i];
            ch = (char)(ch^xor);
            inArray[i] = ch;
        }
        // Interning returns the pooled instance, so equal results share one String.
        return new String(inArray).intern();
    }

    /**
     * Runs once at class load, before any instance method reads resourceKeys.
     */
    static
    {
        ACTION_NAME = toStringValue(toCharBuffer(""));
        DESCRIPTION = toStringValue(toCharBuffer(""));
        KEY_PREFIX = toStringValue(toCharBuffer(""));
        resourceKeys = new String[]{
            toStringValue(toCharBuffer("")),
            toStringValue(toCharBuffer("")),
            toStringValue(toCharBuffer(""))
        };

    }
}
