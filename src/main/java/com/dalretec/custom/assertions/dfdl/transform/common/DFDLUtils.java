package com.dalretec.custom.assertions.dfdl.transform.common;

public final class DFDLUtils {

    /**
     * Builds the stored configuration key for a processor.
     * @param processorName the processor name; the key suffix to append to the {@link DFDLConstants#KEYSTORE_PROCESSOR_CONFIG_PREFIX}
     * @return the configuration key
     */
    public static String getConfigKey(final String processorName) {
        return DFDLConstants.KEYSTORE_PROCESSOR_CONFIG_PREFIX + processorName;
    }

    /**
     * Removes the {@link DFDLConstants#KEYSTORE_PROCESSOR_CONFIG_PREFIX} from the given key and returns the processor name.
     * If the configuration prefix is not prepended then the supplied string is returned.
     *
     * @param key the configuration key
     * @return the processor name, or the key itself if it has no configuration prefix
     */
    public static String getProcessorNameFromKey(final String key) {
        return key.startsWith(DFDLConstants.KEYSTORE_PROCESSOR_CONFIG_PREFIX) ? key.substring(DFDLConstants.KEYSTORE_PROCESSOR_CONFIG_PREFIX.length()) : key;
    }

    private DFDLUtils() {
    }
}
