/*
 * Defines listing, lookup, existence check, validation, saving and deletion of processor
 * configuration entities, with lookups keyed by entity name.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import java.util.List;

public interface DFDLProcessorEntityManager {

    List<DFDLProcessorConfigEntity> getAll();

    DFDLProcessorConfigEntity get(String entityKey);

    boolean contains(String entityKey);

    void validate(DFDLProcessorConfigEntity entity);

    void saveOrUpdate(DFDLProcessorConfigEntity entity);

    void delete(String entityKey);

}
