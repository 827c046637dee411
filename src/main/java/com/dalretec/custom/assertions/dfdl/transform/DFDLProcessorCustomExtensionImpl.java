/*
 * Exposes the entity manager through byte arrays. Outgoing entities have their schema bytes
 * cleared before serialization, and incoming bytes are deserialized before being saved or
 * validated. The manager is built once, at construction, over the key-value store found through
 * the service finder. An incoming entity without a schema takes the schema already stored under
 * its name, so a client can edit settings without resending the schema.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.policy.assertion.ext.ServiceFinder;
import com.dalretec.policy.assertion.ext.store.KeyValueStoreServices;

import java.util.List;

public class DFDLProcessorCustomExtensionImpl implements DFDLProcessorCustomExtension {
    private final DFDLProcessorConfigEntitySerializer serializer = new DFDLProcessorConfigEntitySerializer();
    private final DFDLProcessorEntityManager entityManager;

    private static final String[] messages = {
            decode(prepare("")), // messages[0]
            decode(prepare(""))  // messages[1]
    };

    public DFDLProcessorCustomExtensionImpl(ServiceFinder serviceFinder) {
        this.entityManager = new DFDLLowLevelProcessorEntityManager(
                serviceFinder.lookupService(KeyValueStoreServices.class)
                        .getKeyValueStore());
    }

    @Override
    public byte[] getProcessorEntities() {
        List<DFDLProcessorConfigEntity> entities = entityManager.getAll();
        // The clearing acts on freshly deserialized copies, so stored schemas are unchanged, and
        // the listing carries no schema bytes.
        entities.forEach(DFDLProcessorConfigEntity::clearSchemaBytes);
        return serializer.serializeArray(entities.toArray(new DFDLProcessorConfigEntity[0]));
    }

    @Override
    public byte[] getProcessorEntity(String entityName) {
        // get throws when no readable entity exists under the name, so bytes are returned only for
        // entities that exist.
        DFDLProcessorConfigEntity entity = entityManager.get(entityName);
        entity.clearSchemaBytes();
        return serializer.serialize(entity);
    }

    @Override
    public boolean containsProcessorEntity(String entityName) {
        return entityManager.contains(entityName);
    }

    @Override
    public void deleteProcessorEntity(String entityName) {
        entityManager.delete(entityName);
    }

    @Override
    public void saveOrUpdateProcessorEntity(byte[] serializedEntity) {
        entityManager.saveOrUpdate(resolveEntity(serializedEntity));
    }

    @Override
    public void validateProcessorEntity(byte[] serializedEntity) {
        DFDLProcessorConfigEntity entity = resolveEntity(serializedEntity);
        entityManager.validate(entity);
    }

    private DFDLProcessorConfigEntity resolveEntity(byte[] serializedEntity) {
        DFDLProcessorConfigEntity entity = serializer.deserialize(serializedEntity);

        // an entity sent without its schema takes the stored schema of the same name
        final String name = entity.getEntityName();
        // Example: an entity named A sent with zero schema bytes, while A is stored, gets A's
        // stored schema. If A is not stored, it is returned without a schema and saved that way.
        if (entity.containsSchema() ||
                !entityManager.contains(name))
            return entity;

        // Only the schema bytes come from the stored copy. Name, enabled flag and properties keep
        // the incoming values.
        DFDLProcessorConfigEntity found = entityManager.get(name);
        entity.setSchemaBytes(found.getSchemaBytes());
        return entity;
    }

    // The string constants are stored XOR-masked and restored on class load.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
