/*
 * Two keys are equal when their processor names and resolved property lists are equal, with nulls
 * allowed on both. List equality compares element by element in order, so the same properties in
 * another order give a different key. The list is held as given, so it must not change while the
 * key is in use in a hash-based map, or its new hash would no longer find the entry.
 */
package com.dalretec.custom.assertions.dfdl.transform.server;

import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorProperty;

import java.util.List;
import java.util.Objects;

/**
 * Keys the processor cache: a processor is loaded once for each name and set of ad hoc properties.
 */
final class ProcessorKey {

    private final String processorName;
    private final List<DFDLProcessorProperty> resolvedAdvancedProperties;

    ProcessorKey(final String processorName, final List<DFDLProcessorProperty> resolvedAdvancedProperties) {
        this.processorName = processorName;
        this.resolvedAdvancedProperties = resolvedAdvancedProperties;
    }

    String getProcessorName() {
        return processorName;
    }

    List<DFDLProcessorProperty> getResolvedAdvancedProperties() {
        return resolvedAdvancedProperties;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ProcessorKey)) return false;
        final ProcessorKey key = (ProcessorKey) o;
        return Objects.equals(processorName, key.processorName) &&
                Objects.equals(resolvedAdvancedProperties, key.resolvedAdvancedProperties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(processorName, resolvedAdvancedProperties);
    }

    @Override
    public String toString() {
        // The name followed directly by the list's own text, such as "orders[]" for an empty list.
        return processorName + resolvedAdvancedProperties;
    }
}
