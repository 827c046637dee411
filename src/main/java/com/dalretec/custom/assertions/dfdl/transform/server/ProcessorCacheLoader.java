package com.dalretec.custom.assertions.dfdl.transform.server;

import com.google.common.cache.CacheLoader;

/**
 * Generates {@link DFDLProcessor} instances using provided {@link ProcessorKey}
 * parameters, delegating the creation to the parent {@link DFDLProcessorFactory}
 * given at construction.
 */
class ProcessorCacheLoader extends CacheLoader<ProcessorKey, DFDLProcessor> {

    final DFDLProcessorFactory factory;

    /**
     * @param factory The parent {@link DFDLProcessorFactory} used to create processors.
     */
    ProcessorCacheLoader(final DFDLProcessorFactory factory) {
        this.factory = factory;
    }

    /**
     * Loads a {@link DFDLProcessor} using the given {@link ProcessorKey}. The key should
     * contain all parameters needed to load a processor.
     * @param key A {@link ProcessorKey} to load a processor.
     * @return The {@link DFDLProcessor} with the given key.
     */
    @Override
    public DFDLProcessor load(final ProcessorKey key) {
        return factory.createProcessor(key, this.factory.entityManager);
    }
}
