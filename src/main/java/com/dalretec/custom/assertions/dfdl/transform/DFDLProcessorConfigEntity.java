/*
 * Holds one DFDL processor configuration: its name, enabled flag, advanced properties, schema
 * bytes and a derived schema metadata text, written whole through Java serialization. It also
 * answers the platform's entity-descriptor lookups. getProperty answers only String requests, by
 * matching the requested name against fixed keys, and getUiObject never returns an object. Schema
 * bytes default to a shared empty array, so containsSchema can tell an entity sent without its
 * schema from one that carries it.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.policy.assertion.ext.entity.CustomEntityDescriptor;
import com.dalretec.policy.assertion.ext.entity.CustomReferenceEntities;
import com.dalretec.policy.assertion.ext.entity.CustomReferenceEntitiesSupport;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class DFDLProcessorConfigEntity implements CustomReferenceEntities, CustomEntityDescriptor, Serializable {
    /**
     * Stored entities are read back by Java deserialization. Changing this value makes earlier
     * saved bytes fail to read: the serializer returns null, and listings skip them.
     */
    private static final long serialVersionUID = -684979447075467710L;
    public static final String SCHEMA_SIZE_FIELD = decode(prepare(""));
    private static final String ENTITY_TYPE = decode(prepare(""));

    /**
     * Indexes 0 to 3 are argument-error texts for getProperty and getUiObject. Indexes 4, 5 and 7
     * are property names matched in getStringProperty, and index 6 is the value returned for name
     * 4.
     */
    private static final String[] strings = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    private String entityName = "";
    private boolean enabled = true;
    private String schemaMetadata;
    /**
     * Defaults to an immutable empty list, so adding to it throws UnsupportedOperationException.
     * Replace the list through setAdvancedProperties instead.
     */
    private List<DFDLProcessorProperty> advancedProperties = Collections.emptyList();

    /**
     * The shared zero-length array is the "no schema" value that clearSchemaBytes restores.
     */
    private static final byte[] ZERO_BYTES_ARRAY = new byte[0];
    private byte[] schemaBytes = ZERO_BYTES_ARRAY;

    private CustomReferenceEntitiesSupport entitiesSupport = new CustomReferenceEntitiesSupport();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSchemaMetadata() {
        return schemaMetadata;
    }

    public void setSchemaMetadata(String schemaMetadata) {
        this.schemaMetadata = schemaMetadata;
    }

    public List<DFDLProcessorProperty> getAdvancedProperties() {
        return advancedProperties;
    }

    public void setAdvancedProperties(List<DFDLProcessorProperty> advancedProperties) {
        this.advancedProperties = advancedProperties;
    }

    public byte[] getSchemaBytes() {
        return schemaBytes;
    }

    public void setSchemaBytes(byte[] schemaBytes) {
        this.schemaBytes = schemaBytes;
    }

    /**
     * Entities are cleared this way before they are sent out, so large schemas do not travel.
     * containsSchema then reports false.
     */
    public void clearSchemaBytes() {
        this.schemaBytes = ZERO_BYTES_ARRAY;
    }

    /**
     * ArrayUtils.isNotEmpty is false for both null and zero-length arrays, so setSchemaBytes(null)
     * also counts as having no schema.
     */
    public boolean containsSchema() {
        return ArrayUtils.isNotEmpty(schemaBytes);
    }

    @Override
    public <R> R getProperty(String name, Class<R> type) {
        // Null arguments are rejected before any lookup. Any type other than exactly String.class,
        // even Object.class, gets null.
        if (null == name) throw new IllegalArgumentException(strings[0]);
        if (null == type) throw new IllegalArgumentException(strings[1]);

        if (type.equals(String.class)) {
            return type.cast(getStringProperty(name));
        }

        return null;
    }

    private String getStringProperty(String name) {
        // Two different property names both map to the entity name. Matching is exact and
        // case-sensitive, and unknown names give null.
        if (name.equals(strings[7]) || name.equals(strings[5])) {
            return this.entityName;
        }
        if (name.equals(strings[4])) {
            return strings[6];
        }
        return null;
    }

    @Override
    public <R> R getUiObject(String name, Class<R> type) {
        // Arguments are checked even though this method returns null in every case.
        if (null == name) throw new IllegalArgumentException(strings[2]);
        if (null == type) throw new IllegalArgumentException(strings[3]);

        return null;
    }

    @Override
    public CustomReferenceEntitiesSupport getReferenceEntitiesSupport() {
        return entitiesSupport;
    }

    // The string constants are stored XOR-masked and restored on class load.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1f;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
