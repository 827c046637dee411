/*
 * Maps each KeyValueStoreChangeEventListener.Operation ordinal to a fixed case number: CREATE to
 * 1, UPDATE to 2 and DELETE to 3. Switches can then rely on these numbers whatever the enum's
 * declaration order. Any other ordinal stays at 0.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.policy.assertion.ext.store.KeyValueStoreChangeEventListener;

/**
 * Maps {@link com.dalretec.policy.assertion.ext.store.KeyValueStoreChangeEventListener.Operation} ordinals
 * to switch case indexes.
 */
@SuppressWarnings("ALL")
class KeyValueStoreOperationMap {

    static final int[] ordinalByOperation = new int[KeyValueStoreChangeEventListener.Operation.values().length];

    //noinspection EmptyCatchBlock
    static {
        // Each assignment has its own try, so if one constant is missing at run time, the
        // NoSuchFieldError leaves only that slot at 0 and the others are still filled.
        try {
            ordinalByOperation[KeyValueStoreChangeEventListener.Operation.CREATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalByOperation[KeyValueStoreChangeEventListener.Operation.UPDATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalByOperation[KeyValueStoreChangeEventListener.Operation.DELETE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
