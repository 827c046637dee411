/*
 * Holds one property for a DFDL processor as a mutable, serializable bean with four fields: type
 * code, name, namespace and value. getFQName combines namespace and name through a format string
 * built once at class load, and uses the bare name when the namespace is blank. getUniqueName and
 * toString both build on getFQName. equals and hashCode compare all four fields, so two properties
 * that differ only in value are not equal.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A named, optionally namespaced, typed property passed to a DFDL processor.
 */
public class DFDLProcessorProperty implements Serializable {

    private static final long serialVersionUID = -684979447075467710L;

    /**
     * EXTERNAL_PROPERTY and TUNABLE_PROPERTY are the type codes stored in type; nothing in this
     * class checks that type holds one of them.
     */
    public static final int EXTERNAL_PROPERTY = 1;

    public static final int TUNABLE_PROPERTY = 2;

    private int type;

    private String name;

    private String namespace;

    private String value;

    /**
     * Built during static initialization by passing the literal through toXorChars and then
     * xorDecode. getFQName uses it as a String.format pattern, with namespace then name as the
     * arguments.
     */
    private static final String fqNameFormat = xorDecode(toXorChars(""));

    public DFDLProcessorProperty() {
    }

    public DFDLProcessorProperty(final int type, final String name, final String namespace, final String value) {
        this.type = type;
        this.name = name;
        this.namespace = namespace;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * isNotBlank treats null, empty and whitespace-only namespaces alike, and all of them return
     * just name, which may itself be null.
     */
    public String getFQName() {
        return StringUtils.isNotBlank(namespace) ? String.format(fqNameFormat, namespace, name) : name;
    }

    public String getValue() {
        return value;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Appends the numeric type to the qualified name, so one name used as EXTERNAL_PROPERTY and as
     * TUNABLE_PROPERTY gives keys ending in 1 and 2. The value plays no part in this key.
     */
    public String getUniqueName(){
        return getFQName() + getType();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DFDLProcessorProperty)) return false;
        final DFDLProcessorProperty property = (DFDLProcessorProperty) o;
        // The namespace is compared raw here, so null and empty namespaces differ, even though
        // getFQName gives them the same result.
        return getType() == property.getType() &&
                Objects.equals(getName(), property.getName()) &&
                Objects.equals(getNamespace(), property.getNamespace()) &&
                Objects.equals(getValue(), property.getValue());
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects always get equal
        // hashes.
        return Objects.hash(getType(), getName(), getNamespace(), getValue());
    }

    @Override
    public String toString() {
        return getFQName() + "" + getValue();
    }

    /**
     * Forms a char[] from a string, pre-xor'ing a single-character value.
     * @noinspection ALL
     */
    private static char[] toXorChars(String value) {
        // Only a one-char input is XORed here, with 'e'; empty and longer inputs are returned
        // unchanged.
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'e');
        }

        return chars;
    }

    /**
     * XOR-decodes an obfuscated char[] and interns the resulting string.
     * @noinspection ALL
     */
    private static String xorDecode(char[] chars) {
        final char[] decodedChars = new char[chars.length];
        // The key cycles with the position modulo 5; for example, index 6 uses 51 and index 9 uses
        // 101. Interning the result makes equal decoded strings share one instance.
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            int keyChar;
            switch (i % 5) {
                case 0:
                    keyChar = 53;
                    break;
                case 1:
                    keyChar = 51;
                    break;
                case 2:
                    keyChar = 10;
                    break;
                case 3:
                    keyChar = 5;
                    break;
                default:
                    keyChar = 101;
                    break;
            }

            decodedChars[i] = (char) (chars[i] ^ keyChar);
        }

        return new String(decodedChars).intern();
    }
}
