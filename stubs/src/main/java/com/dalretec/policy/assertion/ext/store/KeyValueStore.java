/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.store;

import java.util.Map;

public interface KeyValueStore {
    /** @return the value, or null where the key is not stored */
    byte[] get(String key);

    boolean contains(String key);

    Map<String, byte[]> findAllWithKeyPrefix(String keyPrefix);

    void saveOrUpdate(String key, byte[] value);

    void delete(String key);

    /** @return the store's listener of the given type, or null */
    <T> T getListener(Class<T> listenerClass);
}
