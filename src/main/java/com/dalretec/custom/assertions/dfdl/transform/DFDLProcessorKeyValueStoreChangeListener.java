/*
 * Reacts to key-value store changes under the processor key prefix. When a key under the config
 * prefix is created, updated or deleted, it asks the processor factory to invalidate the processor
 * named by that key. Any other operation is logged at SEVERE with the operation and the key. One
 * shared instance serves as the callback, and it holds no state of its own.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.custom.assertions.dfdl.transform.common.DFDLConstants;
import com.dalretec.custom.assertions.dfdl.transform.common.DFDLUtils;
import com.dalretec.custom.assertions.dfdl.transform.server.DFDLProcessorFactory;
import com.dalretec.policy.assertion.ext.store.KeyValueStoreChangeEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DFDLProcessorKeyValueStoreChangeListener implements KeyValueStoreChangeEventListener.Callback {

    private static final DFDLProcessorKeyValueStoreChangeListener INSTANCE = new DFDLProcessorKeyValueStoreChangeListener();

    private final static Logger LOGGER = Logger.getLogger(DFDLProcessorKeyValueStoreChangeListener.class.getName());
    private static final String message = decode(prepare(""));

    public static DFDLProcessorKeyValueStoreChangeListener getInstance() {
        return INSTANCE;
    }

    @Override
    public String getKeyPrefix() {
        // The subscription uses the processor prefix, while onEvent also filters by the config
        // prefix. Events for keys outside the config prefix cause no invalidation, even for
        // create, update or delete.
        return DFDLConstants.KEYSTORE_PROCESSOR_PREFIX;
    }

    @Override
    public void onEvent(List<KeyValueStoreChangeEventListener.Event> events) {
        for (KeyValueStoreChangeEventListener.Event event : events) {
            // Create, update and delete are handled the same way: each invalidates the processor
            // named by the key.
            switch (event.getOperation()) {
                case CREATE:
                case UPDATE:
                case DELETE:
                    // DFDLUtils derives the processor name from the full key, and that name is
                    // what the factory is asked to invalidate.
                    if (event.getKey().startsWith(DFDLConstants.KEYSTORE_PROCESSOR_CONFIG_PREFIX))
                        DFDLProcessorFactory
                                .getInstance()
                                .invalidate(DFDLUtils.getProcessorNameFromKey(event.getKey()));
                    break;
                default:
                    // Checking the level first avoids building the parameter array when SEVERE
                    // logging is off.
                    if (LOGGER.isLoggable(Level.SEVERE))
                        LOGGER.log(Level.SEVERE, message, new Object[] {event.getOperation(), event.getKey()});
            }
        }
    }

    // The string constants are stored XOR-masked and restored on class load.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x47;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
