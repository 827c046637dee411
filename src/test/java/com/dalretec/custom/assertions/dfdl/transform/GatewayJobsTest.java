/*
 * Drives the module end to end on a file-backed Gateway in a temporary directory, which starts
 * each test with one stored processor and is unloaded after it. The run helper puts the request
 * message in the context, runs the assertion as the gateway would and collects its audit warnings;
 * parse and response read the written "response" message. The tests cover loading and unloading,
 * content types in both directions, property merging and variable expansion, and the mapping of
 * errors to status. They also cover the processor cache, the extension's operations and the
 * serializer.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import static com.dalretec.custom.assertions.dfdl.transform.TestSupport.PROCESSOR;
import static com.dalretec.custom.assertions.dfdl.transform.TestSupport.extension;
import static com.dalretec.custom.assertions.dfdl.transform.TestSupport.processor;
import static com.dalretec.custom.assertions.dfdl.transform.TestSupport.sourceProperty;
import static com.dalretec.custom.assertions.dfdl.transform.TestSupport.store;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalretec.custom.assertions.dfdl.transform.DFDLTransformationAssertion.Operation;
import com.dalretec.custom.assertions.dfdl.transform.common.DFDLUtils;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLEntityManagerException;
import com.dalretec.policy.assertion.ext.CustomAssertion;
import com.dalretec.policy.assertion.ext.CustomAssertionStatus;
import com.dalretec.policy.assertion.ext.CustomLoaderException;
import com.dalretec.policy.assertion.ext.ServiceFinder;
import com.dalretec.policy.assertion.ext.ServiceInvocation;
import com.dalretec.policy.assertion.ext.store.KeyValueStoreServices;
import com.dalretec.policy.host.FileKeyValueStore;
import com.dalretec.policy.host.Gateway;
import com.dalretec.policy.host.HostPolicyContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatewayJobsTest {
    /**
     * The record that parsing "Ann,42" with the processor from processor("entity") produces. The
     * source element carries the string passed to processor, which shows which stored version ran.
     */
    private static final String XML = "<ex:record xmlns:ex=\"urn:example\"><name>Ann</name><age>42</age><source>entity</source></ex:record>";

    @TempDir
    Path storeDirectory;
    private Gateway gateway;
    private final DFDLProcessorConfigEntitySerializer serializer = new DFDLProcessorConfigEntitySerializer();

    @BeforeEach
    void loadModule() throws Exception {
        // Each test gets a fresh gateway over the temporary store, holding the processor whose
        // source is "entity".
        gateway = new Gateway(storeDirectory);
        store(gateway, processor("entity"));
    }

    @AfterEach
    void unloadModule() throws Exception {
        // The gateway must still be loaded here, which is why the first test creates a new one
        // after unloading.
        gateway.unload();
    }

    private static DFDLTransformationAssertion assertion(Operation operation, String outputContentType) {
        DFDLTransformationAssertion assertion = new DFDLTransformationAssertion();
        assertion.setProcessorName(PROCESSOR);
        assertion.setOperation(operation);
        assertion.setOutputContentType(outputContentType);
        return assertion;
    }

    /** Runs the assertion on the request, as the launcher does; the warnings go into the list. */
    private CustomAssertionStatus run(CustomAssertion assertion, HostPolicyContext context, String request, String contentType,
                                      List<String> warnings) throws Exception {
        // A null request writes no request message, and the error test uses this to reach a
        // falsified status.
        if (request != null) context.setMessage("request", request.getBytes(StandardCharsets.UTF_8), contentType);
        ServiceInvocation invocation = gateway.serverAssertion(assertion);
        CustomAssertionStatus status = invocation.checkRequest(context);
        // The warnings are read after checkRequest so that they include those of this run.
        if (warnings != null) warnings.addAll(invocation.getAuditWarnings());
        return status;
    }

    private String response(HostPolicyContext context) {
        HostPolicyContext.Message message = context.getWrittenMessages().get("response");
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    private String parse(DFDLTransformationAssertion assertion, HostPolicyContext context) throws Exception {
        // Expects the plain-text input "Ann,42" to parse with status NONE, then returns the
        // written response.
        assertEquals(CustomAssertionStatus.NONE, run(assertion, context, "Ann,42", "text/plain", null));
        return response(context);
    }

    @Test
    void loadNeedsTheChangeEventListenerAndUnloadStopsListening() throws Exception {
        // A store that offers no change listener, so loading the module must fail with
        // CustomLoaderException.
        FileKeyValueStore storeWithoutListener = new FileKeyValueStore(storeDirectory) {
            @Override
            public <T> T getListener(Class<T> listenerClass) {
                return null;
            }
        };
        ServiceFinder finder = new ServiceFinder() {
            public <T> T lookupService(Class<T> serviceClass) {
                return serviceClass.cast((KeyValueStoreServices) () -> storeWithoutListener);
            }
        };
        // This failed load is separate from the gateway set up before the test, which stays
        // loaded.
        assertThrows(CustomLoaderException.class, () -> DFDLTransformationAssertionModuleManager.onLoad(finder));

        DFDLTransformationAssertion assertion = assertion(Operation.PARSE, null);
        assertTrue(parse(assertion, new HostPolicyContext()).contains("<source>entity</source>"));
        // Unloading clears the processor cache and stops the change listener, and the next lines
        // check both.
        gateway.unload();
        String key = DFDLUtils.getConfigKey(PROCESSOR);
        gateway.getStore().saveOrUpdate(key, serializer.serialize(processor("changed")));
        // The store changed after the unload and the next run reads it again, which shows the
        // cache was emptied.
        assertTrue(parse(assertion, new HostPolicyContext()).contains("<source>changed</source>"), "cache cleared");
        gateway.getStore().saveOrUpdate(key, serializer.serialize(processor("unheard")));
        // This change is not heard, so the processor cached by the previous run is still used.
        assertTrue(parse(assertion, new HostPolicyContext()).contains("<source>changed</source>"), "listener removed");
        // A new gateway, so that the unload after the test has a loaded module to unload.
        gateway = new Gateway(storeDirectory);
    }

    @Test
    void parseWritesXmlByDefaultAndJsonByTheExpandedContentType() throws Exception {
        HostPolicyContext context = new HostPolicyContext();
        // A blank output content type falls back to the parse default, application/xml.
        assertTrue(parse(assertion(Operation.PARSE, " "), context).endsWith(XML));
        assertEquals("application/xml", context.getWrittenMessages().get("response").getContentType().getFullValue());

        context = new HostPolicyContext();
        // With this variable, "application/${format}" expands to application/json, and the record
        // is then written as JSON.
        context.setVariable("format", "json");
        assertEquals("{\"record\": {\"name\": \"Ann\",\"age\": \"42\",\"source\": \"entity\"}}",
                parse(assertion(Operation.PARSE, "application/${format}"), context).trim());
    }

    @Test
    void unparseReadsXmlOrJsonByTheSourceContentType() throws Exception {
        HostPolicyContext context = new HostPolicyContext();
        // A text/xml source is read as XML, and the unparse default, octet-stream, is written.
        assertEquals(CustomAssertionStatus.NONE, run(assertion(Operation.UNPARSE, null), context, XML, "text/xml", null));
        assertEquals("Ann,42", response(context));
        assertEquals("application/octet-stream", context.getWrittenMessages().get("response").getContentType().getFullValue());

        context = new HostPolicyContext();
        String json = "{\"record\": {\"name\": \"Bob\",\"age\": \"7\",\"source\": \"x\"}}";
        // An application/json source is read as JSON, and the given output content type text/plain
        // replaces the default.
        assertEquals(CustomAssertionStatus.NONE, run(assertion(Operation.UNPARSE, "text/plain"), context, json, "application/json", null));
        assertEquals("Bob,7", response(context));
    }

    @Test
    void assertionPropertiesOverrideTheProcessorsAndExpandVariables() throws Exception {
        DFDLTransformationAssertion assertion = assertion(Operation.PARSE, null);
        // The assertion's property sets the source variable to "${caller}", which expands to
        // "assertion" and replaces the processor's "entity".
        assertion.setAdvancedProperties(List.of(sourceProperty("${caller}")));
        HostPolicyContext context = new HostPolicyContext();
        context.setVariable("caller", "assertion");
        assertTrue(parse(assertion, context).contains("<source>assertion</source>"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void mergePropertiesOverridesByUniqueNameOnly() throws Exception {
        // mergeProperties is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method merge = Class.forName("com.dalretec.custom.assertions.dfdl.transform.server.DFDLProcessorLoader")
                .getDeclaredMethod("mergeProperties", List.class, List.class);
        merge.setAccessible(true);
        DFDLProcessorProperty entityVariable = new DFDLProcessorProperty(DFDLProcessorProperty.EXTERNAL_PROPERTY, "a", null, "1");
        DFDLProcessorProperty entityTunable = new DFDLProcessorProperty(DFDLProcessorProperty.TUNABLE_PROPERTY, "a", null, "2");
        DFDLProcessorProperty override = new DFDLProcessorProperty(DFDLProcessorProperty.EXTERNAL_PROPERTY, "a", null, "3");
        // Worked case: the processor holds variable a=1 and tunable a=2, and the assertion holds
        // variable a=3. Only the variable is replaced, giving [variable a=3, tunable a=2], because
        // a tunable with the same name counts as a different property.
        assertEquals(List.of(override, entityTunable), merge.invoke(null, List.of(entityVariable, entityTunable), List.of(override)));
        // A null list on either side gives the other list.
        assertEquals(List.of(entityVariable), merge.invoke(null, List.of(entityVariable), null));
        assertEquals(List.of(override), merge.invoke(null, null, List.of(override)));
    }

    @Test
    void errorsFalsifyOrFail() throws Exception {
        List<String> warnings = new java.util.ArrayList<>();
        DFDLTransformationAssertion assertion = assertion(Operation.PARSE, null);
        // The four falsified runs are: no request message, "Ann,old" that fails to parse, a
        // text/plain output content type on a parse, and a content type that cannot be read. Each
        // run adds one warning.
        assertEquals(CustomAssertionStatus.FALSIFIED, run(assertion, new HostPolicyContext(), null, null, warnings));
        assertEquals(CustomAssertionStatus.FALSIFIED, run(assertion, new HostPolicyContext(), "Ann,old", "text/plain", warnings));
        assertion.setOutputContentType("text/plain");
        assertEquals(CustomAssertionStatus.FALSIFIED, run(assertion, new HostPolicyContext(), "Ann,42", "text/plain", warnings));
        assertion.setOutputContentType("no content type");
        assertEquals(CustomAssertionStatus.FALSIFIED, run(assertion, new HostPolicyContext(), "Ann,42", "text/plain", warnings));
        assertEquals(4, warnings.size());

        assertion = assertion(Operation.PARSE, null);
        assertion.setProcessorName("unknown");
        // Problems with the setup rather than the message give FAILED: an unknown processor, a
        // disabled one and an assertion of another class.
        assertEquals(CustomAssertionStatus.FAILED, run(assertion, new HostPolicyContext(), "Ann,42", "text/plain", null));
        DFDLProcessorConfigEntity disabled = processor("entity");
        disabled.setEnabled(false);
        // Replaces the stored processor with a disabled copy.
        store(gateway, disabled);
        assertEquals(CustomAssertionStatus.FAILED, run(assertion(Operation.PARSE, null), new HostPolicyContext(), "Ann,42", "text/plain", null));
        assertEquals(CustomAssertionStatus.FAILED, run(new CustomAssertion() {
        }, new HostPolicyContext(), "Ann,42", "text/plain", null));
    }

    @Test
    void aChangedProcessorIsNotTakenFromTheCache() throws Exception {
        DFDLTransformationAssertion assertion = assertion(Operation.PARSE, null);
        assertTrue(parse(assertion, new HostPolicyContext()).contains("<source>entity</source>"));
        // A newly stored version is picked up at once, so the next run parses with the updated
        // processor and not a cached one.
        store(gateway, processor("updated"));
        assertTrue(parse(assertion, new HostPolicyContext()).contains("<source>updated</source>"));
        extension(gateway).deleteProcessorEntity(PROCESSOR);
        // A deleted processor gives FAILED.
        assertEquals(CustomAssertionStatus.FAILED, run(assertion, new HostPolicyContext(), "Ann,42", "text/plain", null));
    }

    @Test
    void extensionListsGetsSavesValidatesAndDeletesProcessors() throws Exception {
        DFDLProcessorCustomExtension extension = extension(gateway);
        DFDLProcessorConfigEntity[] all = serializer.deserializeArray(extension.getProcessorEntities());
        assertEquals(1, all.length);
        // Both the list and a single get return entities without their saved parser.
        assertFalse(all[0].containsSchema());
        DFDLProcessorConfigEntity entity = serializer.deserialize(extension.getProcessorEntity(PROCESSOR));
        assertFalse(entity.containsSchema());
        assertTrue(extension.containsProcessorEntity(PROCESSOR));

        entity.setAdvancedProperties(List.of(sourceProperty("edited")));
        extension.validateProcessorEntity(serializer.serialize(entity));
        // Saving an entity that carries no parser keeps the stored parser, and the next lines
        // check this through the low-level manager on the same store.
        extension.saveOrUpdateProcessorEntity(serializer.serialize(entity));
        DFDLProcessorConfigEntity stored = new DFDLLowLevelProcessorEntityManager(gateway.getStore()).get(PROCESSOR);
        assertArrayEquals(TestSupport.savedParser(), stored.getSchemaBytes());
        assertEquals(List.of(sourceProperty("edited")), stored.getAdvancedProperties());

        extension.deleteProcessorEntity(PROCESSOR);
        assertFalse(extension.containsProcessorEntity(PROCESSOR));
        // Getting a deleted processor throws rather than returning null.
        assertThrows(DFDLEntityManagerException.class, () -> extension.getProcessorEntity(PROCESSOR));
    }

    @Test
    void validationRefusesBytesThatAreNoSavedParser() {
        DFDLProcessorConfigEntity entity = new DFDLProcessorConfigEntity();
        entity.setEntityName("new");
        // Schema text is not a saved parser, so validation refuses it.
        entity.setSchemaBytes("<xs:schema/>".getBytes(StandardCharsets.UTF_8));
        byte[] serialized = serializer.serialize(entity);
        assertThrows(DFDLEntityManagerException.class, () -> extension(gateway).validateProcessorEntity(serialized));
    }

    @Test
    void serializerRoundTripsEntitiesThatDescribeThemselves() throws Exception {
        DFDLProcessorConfigEntity entity = processor("entity");
        DFDLProcessorConfigEntity copy = serializer.deserialize(serializer.serialize(entity));
        assertEquals(PROCESSOR, copy.getEntityName());
        assertArrayEquals(entity.getSchemaBytes(), copy.getSchemaBytes());
        assertEquals(entity.getAdvancedProperties(), copy.getAdvancedProperties());
        assertEquals(2, serializer.deserializeArray(serializer.serializeArray(new DFDLProcessorConfigEntity[]{entity, copy})).length);
        assertEquals(PROCESSOR, copy.getProperty("", String.class));
        assertNull(copy.getProperty("", Integer.class));
        // A null key is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> copy.getProperty(null, String.class));
    }

    @Test
    void serializerRefusesClassesOutsideItsPackages() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new File("outside"));
        }
        // java.io.File lies outside the packages the serializer accepts, so deserializing it gives
        // null rather than the object.
        assertNull(serializer.deserialize(bytes.toByteArray()));
    }
}
