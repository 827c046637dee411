/*
 * Holds shared constants for the transform assertion: a parser file size limit, processor pool
 * property names and defaults, a UI message, and key-value store key prefixes. Several of the
 * strings are computed at class initialization through toXorChars and xorDecode.
 */
package com.dalretec.custom.assertions.dfdl.transform.common;

import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorConfigEntity;

/**
 * Shared constants for the DFDL transform assertion.
 */
public final class DFDLConstants {

    public static final int MAX_PARSER_FILE_SIZE = 16;

    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, and this follows any change to MAX_PARSER_FILE_SIZE.
     */
    public static final int MAX_PARSER_FILE_SIZE_BYTES = MAX_PARSER_FILE_SIZE * 1024 * 1024;

    public static final String PROCESSOR_POOL_SIZE_PROPERTY = xorDecode(toXorChars(""));

    public static final int PROCESSOR_POOL_SIZE_DEFAULT = 100;

    public static final String PROCESSOR_POOL_ITEM_IDLE_TIMEOUT_PROPERTY = xorDecode(toXorChars(""));

    /**
     * 5 * 60 * 1000 = 300,000 milliseconds.
     */
    public static final int PROCESSOR_POOL_ITEM_IDLE_TIMEOUT_DEFAULT = 5 * 60 * 1000; // 5 minutes

    public static final String UI_POSSIBLE_INPUT_ERROR = xorDecode(toXorChars(""));

    /**
     * Starts with the fully qualified name of DFDLProcessorConfigEntity, so renaming or moving
     * that class changes every stored key built from this prefix.
     */
    public static final String KEYSTORE_PROCESSOR_PREFIX = DFDLProcessorConfigEntity.class.getName() + "";

    /**
     * Must stay declared after KEYSTORE_PROCESSOR_PREFIX, because neither is a compile-time
     * constant and both are set in textual order. DFDLUtils.getConfigKey appends a processor name
     * to this prefix, and getProcessorNameFromKey removes it.
     */
    public static final String KEYSTORE_PROCESSOR_CONFIG_PREFIX = KEYSTORE_PROCESSOR_PREFIX + xorDecode(toXorChars(""));

    public static final String GATEWAY_PREFIX = xorDecode(toXorChars(""));

    private DFDLConstants() {
    }

    /**
     * Forms a char[] from a string, pre-xor'ing a single-character value.
     */
    private static char[] toXorChars(String value) {
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // Only a one-char input is XORed here, with 0x7d; all other inputs are returned
            // unchanged.
            chars[0] = (char) (chars[0] ^ 0x7d);
        }

        return chars;
    }

    /**
     * XOR-decodes an obfuscated char[] and interns the resulting string.
     */
    private static String xorDecode(char[] chars) {
        final char[] decodedChars = new char[chars.length];
        // The key cycles with the position modulo 5; for example, index 1 uses '6' (54) and index
        // 4 uses '}' (125).
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            int keyChar;
            switch (i % 5) {
                case 0:
                    keyChar = 55;
                    break;
                case 1:
                    keyChar = '6';
                    break;
                case 2:
                    keyChar = 116;
                    break;
                case 3:
                    keyChar = 72;
                    break;
                default:
                    keyChar = '}';
                    break;
            }
            decodedChars[i] = (char) (chars[i] ^ keyChar);
        }

        return new String(decodedChars).intern();
    }
}
