/*
 * Declares operations on processor configuration entities, where entities travel in and out as
 * serialized bytes rather than objects.
 */
package com.dalretec.custom.assertions.dfdl.transform;

public interface DFDLProcessorCustomExtension {

    byte[] getProcessorEntities();

    byte[] getProcessorEntity(String entityName);

    boolean containsProcessorEntity(String entityName);

    void deleteProcessorEntity(String entityName);

    void saveOrUpdateProcessorEntity(byte[] serializedEntity);

    void validateProcessorEntity(byte[] serializedEntity);

}
