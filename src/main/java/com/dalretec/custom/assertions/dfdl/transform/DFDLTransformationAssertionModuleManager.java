/*
 * Ties the DFDL processor factory and a key-value store change listener to the module's load and
 * unload. onLoad looks up the key-value store through the service finder and requires the store's
 * change-event listener. It then gives the store to the DFDLProcessorFactory singleton and
 * registers the DFDLProcessorKeyValueStoreChangeListener singleton with that listener. onUnload
 * removes that registration and calls cleanUp on the factory. Log and exception texts come from
 * the messages array, which is filled during static initialization.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.custom.assertions.dfdl.transform.server.DFDLProcessorFactory;
import com.dalretec.policy.assertion.ext.CustomLoaderException;
import com.dalretec.policy.assertion.ext.ServiceFinder;
import com.dalretec.policy.assertion.ext.store.KeyValueStore;
import com.dalretec.policy.assertion.ext.store.KeyValueStoreChangeEventListener;
import com.dalretec.policy.assertion.ext.store.KeyValueStoreServices;

import java.util.logging.Logger;

/**
 * Provides module life cycle callbacks for the DFDL Transform custom assertion.
 */
public class DFDLTransformationAssertionModuleManager {

    private static final Logger LOGGER = Logger.getLogger(DFDLTransformationAssertionModuleManager.class.getName());

    @SuppressWarnings("InstantiationOfUtilityClass")
    private DFDLTransformationAssertionModuleManager() {
    }

    /**
     * Called after loading the associated module.
     *
     * @param serviceFinder a reference to the service locator.
     * @throws com.dalretec.policy.assertion.ext.CustomLoaderException
     *          if the KeyValueStoreChangeEventListener cannot be obtained.
     */
    public static void onLoad(final ServiceFinder serviceFinder) throws CustomLoaderException {
        final KeyValueStore keyValueStore = lookupKeyValueStore(serviceFinder);

        final KeyValueStoreChangeEventListener keyValueStoreChangeEventListener = keyValueStore.getListener(KeyValueStoreChangeEventListener.class);
        // If there is no change listener, loading stops with an exception before the factory gets
        // the store, so no registration is left half done.
        if (keyValueStoreChangeEventListener == null){
            throw new CustomLoaderException(messages[1]);
        }

        // The factory receives the store before the change listener is registered on the next
        // line.
        DFDLProcessorFactory.getInstance().setKeyValueStore(keyValueStore);
        keyValueStoreChangeEventListener.add(DFDLProcessorKeyValueStoreChangeListener.getInstance());

        LOGGER.info(messages[2]);
    }

    /**
     * Called before unloading the associated module.
     *
     * @param serviceFinder a reference to the service locator.
     */
    public static void onUnload(final ServiceFinder serviceFinder) {
        final KeyValueStore keyValueStore = lookupKeyValueStore(serviceFinder);

        KeyValueStoreChangeEventListener keyValueStoreChangeEventListener = keyValueStore.getListener(KeyValueStoreChangeEventListener.class);
        // On unload a missing listener is skipped rather than thrown, so the factory's cleanUp
        // below still runs.
        if (keyValueStoreChangeEventListener != null) {
            keyValueStoreChangeEventListener.remove(DFDLProcessorKeyValueStoreChangeListener.getInstance());
        }

        DFDLProcessorFactory.getInstance().cleanUp();

        LOGGER.info(messages[0]);
    }

    /**
     * The store is looked up afresh on every call, so onLoad and onUnload do not share a cached
     * reference.
     */
    private static KeyValueStore lookupKeyValueStore(final ServiceFinder serviceFinder) {
        final KeyValueStoreServices keyValueStoreServices = serviceFinder.lookupService(KeyValueStoreServices.class);
        return keyValueStoreServices.getKeyValueStore();
    }

    /**
     * Forms a char[] from a string, pre-xor'ing a single-character value.
     * @noinspection ALL
     */
    private static char[] toXorChars(String value) {
        // Only a one-char input is XORed here, with 0x1f; all other inputs are returned unchanged.
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x1f);
        }

        return chars;
    }

    /**
     * XOR-decodes an obfuscated char[] and interns the resulting string.
     * @noinspection ALL
     */
    private static String xorDecode(char[] chars) {
        final char[] decodedChars = new char[chars.length];
        // The key cycles with the position modulo 5; for example, index 7 uses 0x76 and index 4
        // uses 0x1f.
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            int keyChar;
            switch (i % 5) {
                case 0:
                    keyChar = 0x20;
                    break;
                case 1:
                    keyChar = 0x43;
                    break;
                case 2:
                    keyChar = 0x76;
                    break;
                case 3:
                    keyChar = 94;
                    break;
                default:
                    keyChar = 0x1f;
                    break;
            }
            decodedChars[i] = (char) (chars[i] ^ keyChar);
        }

        return new String(decodedChars).intern();
    }

    /**
     * Log and exception messages.
     */
    private static final String[] messages = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
    };
}
