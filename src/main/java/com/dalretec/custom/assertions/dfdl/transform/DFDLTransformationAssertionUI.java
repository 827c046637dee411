package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.custom.assertions.dfdl.transform.console.DFDLTransformationPropertiesDialog;
import com.dalretec.policy.assertion.ext.AssertionEditor;
import com.dalretec.policy.assertion.ext.CustomAssertion;
import com.dalretec.policy.assertion.ext.CustomAssertionUI;
import com.dalretec.policy.assertion.ext.cei.UsesConsoleContext;

import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * UI to sets the visuals (Icons) and Editors(dialogs) for this assertion.
 */
public class DFDLTransformationAssertionUI implements CustomAssertionUI, UsesConsoleContext, Serializable {

    private static final long serialVersionUID = 6456774533547649727L;

    private transient Map consoleContext;

    public DFDLTransformationAssertionUI() {
    }

    /**
     * The editor property sheet for the DFDL assertion.
     *
     * @param assertion the DFDL assertion  to be configured.
     * @return the properties dialog for the assertion.
     */
    @Override
    public AssertionEditor getEditor(final CustomAssertion assertion) {
        if (!(assertion instanceof DFDLTransformationAssertion)) {
            throw new IllegalArgumentException(DFDLTransformationAssertion.class + uiStrings[2]);
        }

        return new DFDLTransformationPropertiesDialog((DFDLTransformationAssertion) assertion, consoleContext);
    }

    /**
     * Provides a small icon for graphically representing an assertion in the user interface.
     *
     * @return the small icon, or null if the resource is not found.
     */
    @Override
    public ImageIcon getSmallIcon() {
        final URL url = getIconResource(uiStrings[1]);
        return url != null ? new ImageIcon(url) : null;
    }

    /**
     * Provides a large icon for graphically representing an assertion in the user interface.
     *
     * @return the large icon, or null if the resource is not found.
     */
    @Override
    public ImageIcon getLargeIcon() {
        final URL url = getIconResource(uiStrings[0]);
        return url != null ? new ImageIcon(url) : null;
    }

    private URL getIconResource(final String path) {
        return getClass().getClassLoader().getResource(path);
    }

    /**
     * @see UsesConsoleContext
     */
    @Override
    public void setConsoleContextUsed(Map consoleContext) {
        this.consoleContext = consoleContext;
    }

    /**
     * Forms a char[] from a string, pre-xor'ing a single-character value.
     * @noinspection ALL
     */
    private static char[] toXorChars(String value) {
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x40);
        }

        return chars;
    }

    /**
     * XOR-decodes an obfuscated char[] and interns the resulting string.
     * @noinspection ALL
     */
    private static String xorDecode(char[] chars) {
        final char[] decodedChars = new char[chars.length];
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            int keyChar;
            switch (i % 5) {
                case 0:
                    keyChar = 0x26;
                    break;
                case 1:
                    keyChar = 0x2b;
                    break;
                case 2:
                    keyChar = 0x3a;
                    break;
                case 3:
                    keyChar = 9;
                    break;
                default:
                    keyChar = 0x40;
                    break;
            }
            decodedChars[i] = (char) (chars[i] ^ keyChar);
        }

        return new String(decodedChars).intern();
    }

    /**
     * Icon resource paths and the editor error message.
     */
    private static final String[] uiStrings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };
}
