package com.dalretec.custom.assertions.dfdl.transform.server;

import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorConfigEntity;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorProperty;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLInitializationException;

import java.io.ByteArrayInputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.daffodil.api.DFDL;
import org.apache.daffodil.japi.DataProcessor;
import org.apache.daffodil.japi.ValidationMode;
import org.apache.daffodil.japi.WithDiagnostics;

import scala.collection.immutable.HashMap;
import scala.collection.immutable.Map;

public final class DFDLProcessorLoader {

    // - PRIVATE

    private DFDLProcessorLoader() {}

    private static final Logger logger = Logger.getLogger(DFDLProcessorLoader.class.getName());

    /**
     * Calculates a list of properties that may be applied on a {@link DataProcessor}. Properties provided by the
     * consumer are listed first and take precedence; properties of the entity are only added when no consumer
     * property with the same unique name exists.
     *
     * @param entityProperties  The list of advanced properties from
     *                          a {@link DFDLProcessorConfigEntity}
     * @param overrideProperties    The list of properties an external
     *                              consumer has provided, to override defaults
     *                              or set additional properties.
     * @return A blended (union) list of the consumer's properties and the
     * entity properties not overridden by them. May not be null, can be empty.
     */
    private static List<DFDLProcessorProperty> mergeProperties(
            final List<DFDLProcessorProperty> entityProperties,
            List<DFDLProcessorProperty> overrideProperties
    ) {
        List<DFDLProcessorProperty> properties = new ArrayList<>();
        Set<String> propertyNames = new HashSet<>();
        if (overrideProperties != null) {
            overrideProperties.forEach( p -> {
                properties.add(p);
                propertyNames.add(p.getUniqueName());
            });
        }
        if (entityProperties != null) {
            entityProperties.forEach( p -> {
                if (! propertyNames.contains(p.getUniqueName())) {
                    properties.add(p);
                }
            } );
        }
        return properties;
    }

    private static ValidationMode resolveValidationMode(List<DFDLProcessorProperty> properties)  {

        ValidationMode mode = ValidationMode.Limited;
        if (properties != null && !properties.isEmpty()) {
            Optional<DFDLProcessorProperty> tunableOpt = properties.stream()
                    .filter(p -> p.getType() == DFDLProcessorProperty.TUNABLE_PROPERTY && messages[7].equals(p.getName()))
                    .findFirst();
            if (tunableOpt.isPresent()) {
                String value = tunableOpt.get().getValue();
                if (messages[8].equalsIgnoreCase(value) ) {
                    mode = ValidationMode.Off;
                }
            }
        }
        return mode;
    }

    private static void checkDiagnostics(WithDiagnostics processor) throws DFDLInitializationException {
        if (processor.isError()) {
            throw new DFDLInitializationException(messages[6] + processor.getClass().getSimpleName(),
                    DFDLProcessor.getDiagnosedMessage(processor.getDiagnostics()));
        }
    }

    private static Map<String, String> propertiesOfType(
            final List<DFDLProcessorProperty> advancedProperties,
            final int type
    ) {
        Map<String, String> properties = new HashMap<>();
        if (advancedProperties != null)
            for (DFDLProcessorProperty p : advancedProperties) {
                if (p.getType() == type) {
                    if ( messages[5].equals(p.getName()) )
                        continue;
                    properties = properties.updated(p.getFQName(), p.getValue());
                }
            }
        return properties;
    }

    // - PUBLIC

    public static DFDLProcessor load(final DFDLProcessorConfigEntity entity) throws DFDLInitializationException {
        return load(entity, Collections.emptyList());
    }

    /**
     * Creates a {@link DFDLProcessor} using the schema included with the {@link DFDLProcessorConfigEntity}, and advanced
     * properties either defined in the entity or additionally provided by the consumer.
     * @param entity The {@link DFDLProcessorConfigEntity} containing the schema bytes and reserved properties.
     * @param properties Custom advanced properties.
     * @return     A {@link DFDLProcessor} instance suited to transform messages using the DFDL schema contained in the
     * entity and properties provided.
     * @throws DFDLInitializationException If any problems occur during processor initialization.
     */
    public static DFDLProcessor load(final DFDLProcessorConfigEntity entity, List<DFDLProcessorProperty> properties)
            throws DFDLInitializationException
    {
        try {
            try (
                    ByteArrayInputStream bais = new ByteArrayInputStream(entity.getSchemaBytes());
                    ReadableByteChannel channel = Channels.newChannel(bais);
            ) {
                org.apache.daffodil.compiler.Compiler daffodilCompiler = new org.apache.daffodil.compiler.Compiler(false);
                DFDL.DataProcessor daffodilProcessor = daffodilCompiler.reload(channel);
                DataProcessor processor = new DataProcessor(
                        (org.apache.daffodil.processors.DataProcessor) daffodilProcessor);
                checkDiagnostics(processor);
                properties = mergeProperties(entity.getAdvancedProperties(), properties);

                daffodilProcessor.setExternalVariables(propertiesOfType(properties, DFDLProcessorProperty.EXTERNAL_PROPERTY));
                checkDiagnostics(processor);
                daffodilProcessor.setTunables(propertiesOfType(properties, DFDLProcessorProperty.TUNABLE_PROPERTY));
                checkDiagnostics(processor);
                processor.setValidationMode(resolveValidationMode(properties));

                logger.log(Level.INFO, messages[0], entity.getEntityName() );
                if (logger.isLoggable(Level.FINE)) {
                    properties.forEach(p -> logger.log(Level.FINE, String.format(messages[2],
                            entity.getEntityName(),
                            p.getType() == DFDLProcessorProperty.EXTERNAL_PROPERTY ? messages[3] : messages[4],
                            p.getFQName(),
                            p.getValue())));
                }
                return new DFDLProcessor(processor);
            }
        } catch (Exception e) {
            throw new DFDLInitializationException(messages[1] + e.getMessage(), e);
        }
    }

    private static final String label;
    private static final String[] messages;
    static {
        messages = new String[]{
                xorDecode(prepareChars(""))
        ,       xorDecode(prepareChars("")) // 1
        ,       xorDecode(prepareChars("")) // 2
        ,       xorDecode(prepareChars("")) // 3
        ,       xorDecode(prepareChars("")) // 4
        ,       xorDecode(prepareChars("")) // 5
        ,       xorDecode(prepareChars("")) // 6
        ,       xorDecode(prepareChars("")) // 7
        ,       xorDecode(prepareChars("")) // 8
        };
        label = xorDecode(prepareChars(""));
    }

    private static char[] prepareChars( final String s ) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ '?');
        }
        return chars;
    }

    private static String xorDecode(final char[] charsIn) {
        char[] chars = charsIn;
        int length = chars.length;
        int i = 0;
        while (length > i) {
            char[] target = chars;
            int savedLength = length;
            int index = i;
            target[index]=(char)(chars[i] ^
                    (i % 5 == 0 ? '[' :
                            (i % 5 == 1 ? 'c' :
                                    (i % 5 == 2 ? 'V' :
                                            (i % 5 == 3 ? 'K' : '?')))));
            i++;
            length=savedLength;
        }
        return new String(chars).intern();
    }

}
