/*
 * Loads resource bundles through ResourceBundle.getBundle with the default locale. The GUI bundle
 * name is computed once at class initialization, while getResourceBundle takes any bundle name
 * from the caller.
 */
package com.dalretec.custom.assertions.dfdl.transform.common;

import java.util.ResourceBundle;

/**
 * {@link ResourceBundle} retrieval helpers.
 */
public class ResourceUtil {

    private ResourceUtil() {
    }

    public static ResourceBundle getGuiResourceBundle() {
        // getBundle throws MissingResourceException when no bundle matches, and the JDK caches
        // loaded bundles, so repeated calls do not reload them.
        return ResourceBundle.getBundle(guiBundleName);
    }

    /**
     * The name is passed straight to getBundle, which throws NullPointerException for a null name.
     */
    public static ResourceBundle getResourceBundle(String bundleName) {
        return ResourceBundle.getBundle(bundleName);
    }

    /**
     * Forms a char[] from a string, pre-xor'ing a single-character value.
     * @noinspection ALL
     */
    private static char[] toXorChars(String value) {
        // Only a one-char input is XORed here, with 0xd; all other inputs are returned unchanged.
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0xd);
        }

        return chars;
    }

    /**
     * XOR-decodes an obfuscated char[] and interns the resulting string.
     * @noinspection ALL
     */
    private static String xorDecode(char[] chars) {
        final char[] decodedChars = new char[chars.length];
        // The key cycles with the position modulo 5; for example, index 2 uses 93 and index 5
        // starts the cycle again at 0x16.
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            int keyChar;
            switch (i % 5) {
                case 0:
                    keyChar = 0x16;
                    break;
                case 1:
                    keyChar = 0x1d;
                    break;
                case 2:
                    keyChar = 93;
                    break;
                case 3:
                    keyChar = 5;
                    break;
                default:
                    keyChar = 0xd;
                    break;
            }
            decodedChars[i] = (char) (chars[i] ^ keyChar);
        }

        return new String(decodedChars).intern();
    }

    /**
     * Assigned during class initialization, so it is set before any outside call to
     * getGuiResourceBundle can read it.
     */
    private static final String guiBundleName = xorDecode(toXorChars(""));
}
