/*
 * Stores DFDL processor configuration entities in a key-value store, each under a fixed config
 * prefix followed by the entity name, and converts between entities and bytes through one
 * serializer. Reads, writes, deletes and existence checks go straight to the store. Any store
 * failure is rethrown as DFDLEntityManagerException, which these interface methods throw without
 * declaring it. Validation does not touch the store: it only tries to load a processor from the
 * given entity.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.custom.assertions.dfdl.transform.common.DFDLConstants;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLEntityManagerException;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLInitializationException;
import com.dalretec.custom.assertions.dfdl.transform.server.DFDLProcessorLoader;
import com.dalretec.policy.assertion.ext.store.KeyValueStore;
import com.dalretec.policy.assertion.ext.store.KeyValueStoreException;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class DFDLLowLevelProcessorEntityManager implements DFDLProcessorEntityManager {

    private final static Logger LOGGER = Logger.getLogger(DFDLLowLevelProcessorEntityManager.class.getName());

    private final KeyValueStore keyValueStore;
    private final DFDLProcessorConfigEntitySerializer serializer = new DFDLProcessorConfigEntitySerializer();

    /**
     * Texts built once when the class loads. Index 0 prefixes the not-found error in get, and
     * index 1 prefixes the schema metadata value set on every read.
     */
    private static final String[] messages = {
            decode(prepare("")), // messages[0]
            decode(prepare("")), // messages[1]
            decode(prepare("")), // messages[2]
            decode(prepare(""))  // messages[3]
    };

    public DFDLLowLevelProcessorEntityManager(KeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    @Override
    public List<DFDLProcessorConfigEntity> getAll() {
        try {
            // Fetches every value under the config prefix and deserializes each one. Values that
            // fail to deserialize come back as null and are dropped. The rest are sorted by entity
            // name, so listings keep a stable order whatever order the store returns.
            return keyValueStore.findAllWithKeyPrefix(DFDLConstants.KEYSTORE_PROCESSOR_CONFIG_PREFIX).values()
                    .stream()
                    .map(serializer::deserialize)
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(DFDLProcessorConfigEntity::getEntityName))
                    .collect(Collectors.toList());
        } catch (KeyValueStoreException e) {
            throw new DFDLEntityManagerException(e);
        }
    }

    @Override
    public DFDLProcessorConfigEntity get(String entityName) {
        try {
            // If the store yields bytes that are empty or unreadable, the serializer returns null.
            // The branch below then throws with the entity name appended.
            byte[] encodedEntity = keyValueStore.get(prefixedKey(entityName));

            DFDLProcessorConfigEntity entity = serializer.deserialize(encodedEntity);
            if (null == entity) {

                throw new DFDLEntityManagerException(messages[0] + entityName, null);
            }

            // Schema metadata is not kept as stored: each read overwrites it with a fixed text
            // plus the schema's byte length. ArrayUtils.getLength gives 0 for null, and an entity
            // with 1024 schema bytes gets the text followed by "1024".
            entity.setSchemaMetadata(messages[1] + ArrayUtils.getLength(entity.getSchemaBytes()));
            return entity;

        } catch (KeyValueStoreException e) {
            throw new DFDLEntityManagerException(e);
        }
    }

    @Override
    public boolean contains(String entityName) {
        try {
            return keyValueStore.contains(prefixedKey(entityName));

        } catch (KeyValueStoreException e) {
            throw new DFDLEntityManagerException(e);
        }
    }

    @Override
    public void validate(DFDLProcessorConfigEntity entity) {
        try {
            // Validation means trying to build a processor from the entity. An initialization
            // failure is logged with its cause, then rethrown with only its message, so callers
            // see the reason but not the original stack.
            DFDLProcessorLoader.load(entity);

        } catch (DFDLInitializationException e) {
            String msg = e.getMessage();
            LOGGER.log(Level.WARNING, msg, e);
            throw new DFDLEntityManagerException(msg, null);
        }
    }

    @Override
    public void saveOrUpdate(DFDLProcessorConfigEntity entity) {
        try {
            // The key comes from the entity's current name. Saving an entity under a new name
            // writes a new key and leaves the entry for the old name in place.
            keyValueStore.saveOrUpdate(prefixedKey(entity.getEntityName()), serializer.serialize(entity));

        } catch (KeyValueStoreException e) {
            throw new DFDLEntityManagerException(e);
        }
    }

    @Override
    public void delete(String entityKey) {
        try {
            keyValueStore.delete(prefixedKey(entityKey));

        } catch (KeyValueStoreException e) {
            throw new DFDLEntityManagerException(e);
        }
    }

    /**
     * Same prefix that getAll searches, so every key written here is listed there. Names are
     * appended as they are, with no escaping.
     */
    private String prefixedKey(String entityKey) {
        return DFDLConstants.KEYSTORE_PROCESSOR_CONFIG_PREFIX + entityKey;
    }

    // The string constants are stored XOR-masked and restored on class load.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4d;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
