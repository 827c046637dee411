/*
 * Converts configuration entities, and arrays of them, to and from bytes using standard Java
 * object serialization. Failures are logged at SEVERE and do not propagate: writing yields an
 * empty array and reading yields null. Reading checks each class named in the stream before
 * resolving it. Only names under java.lang, java.util, the entity's package or the platform
 * extension package are accepted, plus arrays of those and of primitives.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.policy.assertion.ext.entity.CustomEntitySerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

public class DFDLProcessorConfigEntitySerializer implements CustomEntitySerializer<DFDLProcessorConfigEntity> {

    private final static Logger LOGGER = Logger.getLogger(DFDLProcessorConfigEntitySerializer.class.getName());

    private static final long serialVersionUID = -684979447075467710L;

    private static final byte[] ZERO_BYTES_ARRAY = new byte[0];

    private static final String[] messages = {
            decode(prepare("")), // messages[0]
            decode(prepare(""))  // messages[1]
    };

    /**
     * Returns a new instance on each call. The serializer has no instance fields, so any instance
     * behaves the same.
     */
    public static DFDLProcessorConfigEntitySerializer getInstance() {
        return new DFDLProcessorConfigEntitySerializer();
    }

    @Override
    public byte[] serialize(DFDLProcessorConfigEntity entity) {
        return serializeObject(entity);
    }

    public byte[] serializeArray(DFDLProcessorConfigEntity[] entities) {
        return serializeObject(entities);
    }

    @Override
    public DFDLProcessorConfigEntity deserialize(byte[] bytes) {
        // Bytes that decode to another accepted type, such as an entity array, throw
        // ClassCastException here instead of returning null.
        return (DFDLProcessorConfigEntity) deserializeObject(bytes);
    }

    public DFDLProcessorConfigEntity[] deserializeArray(byte[] bytes) {
        return (DFDLProcessorConfigEntity[]) deserializeObject(bytes);
    }

    private byte[] serializeObject(Object object) {
        // Null becomes a zero-length array, which deserializeObject turns back into null, so null
        // round-trips.
        if (null == object) return ZERO_BYTES_ARRAY;

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(object);
                return bos.toByteArray();
            }

        } catch (IOException e) {
            // The object is non-null here, because the null case returned earlier.
            LOGGER.log(Level.SEVERE, messages[0] + object.getClass().getName(), e);
        }

        return ZERO_BYTES_ARRAY;
    }

    private Object deserializeObject(byte[] bytes) {
        // Null and zero-length input both return null without logging.
        if (ArrayUtils.isEmpty(bytes)) return null;

        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            try (ObjectInputStream ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // This runs for every class descriptor in the stream, including field and
                    // array element types, before any instance of that class is built. A rejected
                    // name aborts the whole read with InvalidClassException, which is logged and
                    // turned into null.
                    if (!isPermittedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "class not permitted for deserialization");
                    }
                    return super.resolveClass(desc);
                }
            }) {
                return ois.readObject();
            }

        } catch (IOException | ClassNotFoundException e) {
            LOGGER.log(Level.SEVERE, messages[1], e);
        }

        return null;
    }

    private static boolean isPermittedClass(String name) {
        String element = name;
        // Array names are unwrapped first. For "[[Ljava.lang.String;" the brackets go, leaving
        // "Ljava.lang.String;", and then the L and ; go, leaving "java.lang.String", which is
        // checked as a plain name. A single letter left over, as in "[B", marks a primitive array
        // and is accepted outright.
        if (element.startsWith("[")) {
            while (element.startsWith("[")) element = element.substring(1);
            if (element.length() == 1) return true;
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        // Each package prefix is cut just after the last dot, so it keeps its trailing dot. A
        // package that only shares leading text does not match, while subpackages of the entity's
        // package still do.
        String entityName = DFDLProcessorConfigEntity.class.getName();
        String entityPackage = entityName.substring(0, entityName.lastIndexOf('.') + 1);
        String extName = CustomEntitySerializer.class.getName();
        String extPackage = extName.substring(0, extName.lastIndexOf('.') + 1);
        return element.startsWith("java.lang.")
                || element.startsWith("java.util.")
                || element.startsWith(entityPackage)
                || element.startsWith(extPackage);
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
                    key = 70;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 15;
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
