/*
 * Serves the console's entity manager calls by forwarding each one to the gateway's
 * DFDLProcessorCustomExtension; entities travel as serialized bytes and are deserialized when they
 * come back. Every call runs through onGateway, so runtime failures reach callers as
 * DFDLEntityManagerException.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorConfigEntity;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorConfigEntitySerializer;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorCustomExtension;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorEntityManager;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLEntityManagerException;
import com.dalretec.policy.assertion.ext.cei.CustomExtensionInterfaceFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The console's entity manager: reaches the processors stored on the gateway through its custom extension interface.
 */
public class DFDLHighLevelProcessorEntityManager implements DFDLProcessorEntityManager {

    private final DFDLProcessorConfigEntitySerializer serializer = DFDLProcessorConfigEntitySerializer.getInstance();
    private final DFDLProcessorCustomExtension extension;

    public DFDLHighLevelProcessorEntityManager(final Map consoleContext) {
        final CustomExtensionInterfaceFinder finder =
                (CustomExtensionInterfaceFinder) consoleContext.get(CustomExtensionInterfaceFinder.CONSOLE_CONTEXT_KEY);
        // The console context must hold the finder under CONSOLE_CONTEXT_KEY; without it the
        // finder is null and this line throws a NullPointerException.
        this.extension = finder.getExtensionInterface(DFDLProcessorCustomExtension.class);
    }

    @Override
    public List<DFDLProcessorConfigEntity> getAll() {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that callers
        // may change.
        return onGateway(() -> new ArrayList<>(Arrays.asList(serializer.deserializeArray(extension.getProcessorEntities()))));
    }

    @Override
    public DFDLProcessorConfigEntity get(String entityKey) {
        return onGateway(() -> serializer.deserialize(extension.getProcessorEntity(entityKey)));
    }

    @Override
    public boolean contains(String entityKey) {
        return onGateway(() -> extension.containsProcessorEntity(entityKey));
    }

    @Override
    public void validate(DFDLProcessorConfigEntity entity) {
        onGateway(() -> {
            extension.validateProcessorEntity(serializer.serialize(entity));
            // Returns null only to fit the Supplier that onGateway takes.
            return null;
        });
    }

    @Override
    public void saveOrUpdate(DFDLProcessorConfigEntity entity) {
        onGateway(() -> {
            extension.saveOrUpdateProcessorEntity(serializer.serialize(entity));
            return null;
        });
    }

    @Override
    public void delete(String entityKey) {
        onGateway(() -> {
            extension.deleteProcessorEntity(entityKey);
            return null;
        });
    }

    private static <T> T onGateway(final Supplier<T> call) {
        try {
            return call.get();
        } catch (DFDLEntityManagerException e) {
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure is wrapped with its message kept, and the dialogs show
            // that message to the user.
            throw new DFDLEntityManagerException(e.getMessage(), e);
        }
    }
}
