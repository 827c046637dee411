package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.policy.assertion.ext.cei.CustomExtensionInterfaceFinder;
import com.dalretec.policy.host.Gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import org.apache.daffodil.japi.Daffodil;
import org.apache.daffodil.japi.ProcessorFactory;

/** Makes the tests' processor from src/test/resources/record.dfdl.xsd, as a user makes a processor file. */
public final class TestSupport {
    public static final String PROCESSOR = "records";
    private static byte[] savedParser;

    private TestSupport() {
    }

    /** @return the record schema's parser, saved by Daffodil */
    public static synchronized byte[] savedParser() throws Exception {
        if (savedParser == null) {
            ProcessorFactory factory = Daffodil.compiler().compileFile(
                    new File(TestSupport.class.getResource("/record.dfdl.xsd").toURI()));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            factory.onPath("/").save(Channels.newChannel(bytes));
            savedParser = bytes.toByteArray();
        }
        return savedParser;
    }

    /** @return a processor of the record schema whose external variable "source" is set to the value */
    public static DFDLProcessorConfigEntity processor(String source) throws Exception {
        DFDLProcessorConfigEntity entity = new DFDLProcessorConfigEntity();
        entity.setEntityName(PROCESSOR);
        entity.setSchemaBytes(savedParser());
        entity.setAdvancedProperties(new ArrayList<>(List.of(sourceProperty(source))));
        return entity;
    }

    public static DFDLProcessorProperty sourceProperty(String value) {
        return new DFDLProcessorProperty(DFDLProcessorProperty.EXTERNAL_PROPERTY, "{urn:example}source", null, value);
    }

    /** @return the extension interface, as the console finds it on the gateway */
    public static DFDLProcessorCustomExtension extension(Gateway gateway) {
        return ((CustomExtensionInterfaceFinder) gateway.consoleContext().get(CustomExtensionInterfaceFinder.CONSOLE_CONTEXT_KEY))
                .getExtensionInterface(DFDLProcessorCustomExtension.class);
    }

    public static void store(Gateway gateway, DFDLProcessorConfigEntity entity) {
        extension(gateway).saveOrUpdateProcessorEntity(new DFDLProcessorConfigEntitySerializer().serialize(entity));
    }
}
