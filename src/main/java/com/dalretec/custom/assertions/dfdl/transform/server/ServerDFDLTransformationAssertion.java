/*
 * Runs a DFDL transformation inside a policy. checkRequest first confirms the configured assertion
 * type. transform then reads the source message, resolves the output content type and expands
 * context variables in the advanced properties. It gets a processor from the shared
 * DFDLProcessorFactory and parses or unparses into the output message. setCustomAssertion has to
 * run before checkRequest, because it records once per assertion which values reference context
 * variables; each request then expands only those.
 */
package com.dalretec.custom.assertions.dfdl.transform.server;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorProperty;
import com.dalretec.custom.assertions.dfdl.transform.DFDLTransformationAssertion;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLOperationException;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLRuntimeException;
import com.dalretec.policy.assertion.ext.CustomAssertion;
import com.dalretec.policy.assertion.ext.CustomAssertionStatus;
import com.dalretec.policy.assertion.ext.ServiceInvocation;
import com.dalretec.policy.assertion.ext.message.CustomContentType;
import com.dalretec.policy.assertion.ext.message.CustomMessage;
import com.dalretec.policy.assertion.ext.message.CustomMessageAccessException;
import com.dalretec.policy.assertion.ext.message.CustomPolicyContext;
import com.dalretec.policy.variable.ContextVariablesUtils;
import com.dalretec.policy.variable.NoSuchVariableException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ServerDFDLTransformationAssertion extends ServiceInvocation {

    private static final Logger logger = Logger.getLogger(ServerDFDLTransformationAssertion.class.getName());

    /**
     * Set by setCustomAssertion; true when the configured output content type references at least
     * one context variable, which tells resolveContentType to expand it on each request.
     */
    private boolean outputTypeHasVariables;
    /**
     * Unique names of advanced properties whose values reference context variables; filled by
     * setCustomAssertion and read by expandedProperties, so only these values are expanded per
     * request.
     */
    private final Set<String> variablePropertyNames = new HashSet<>();

    @Override
    public CustomAssertionStatus checkRequest(final CustomPolicyContext context) {

        // isDfdlAssertion has already audited a wrong assertion type; it yields FAILED, whereas
        // variable, message-access and operation errors below yield FALSIFIED.
        if (! isDfdlAssertion(customAssertion))
            return CustomAssertionStatus.FAILED;
        DFDLTransformationAssertion daffodilAssertion = (DFDLTransformationAssertion) customAssertion;

        try {

            transform(daffodilAssertion, context);

        } catch ( NoSuchVariableException | CustomMessageAccessException | DFDLOperationException e ) {

            // A missing source variable, an unreadable message or an unsupported content type
            // means the request does not meet the assertion, so the result is FALSIFIED rather
            // than FAILED.
            auditWarn(messages[0] + e.getLocalizedMessage());
            logger.log(Level.FINE, e, () -> messages[9] + e.getMessage());
            return CustomAssertionStatus.FALSIFIED;

        } catch ( UncheckedExecutionException | DFDLRuntimeException e ) {

            // Failures carried by UncheckedExecutionException or raised as DFDLRuntimeException
            // mark the assertion FAILED, like any other unexpected exception below.
            auditWarn(messages[2] + e.getLocalizedMessage());
            logger.log(Level.FINE, e, () -> messages[7] +  e.getMessage());
            return CustomAssertionStatus.FAILED;

        } catch ( Exception e ) {

            auditWarn(messages[1] + e.getMessage());
            logger.log(Level.FINE, e, () -> messages[10] + e.getMessage());

            return CustomAssertionStatus.FAILED;

        }

        // Reached only when transform returned without throwing.
        return CustomAssertionStatus.NONE;
    }

    @Override
    public boolean loadsMessagePartsIntoMemory() {
        return false;
    }

    private void transform(
            final DFDLTransformationAssertion daffodilAssertion,
            final CustomPolicyContext context
    )
            throws CustomMessageAccessException, NoSuchVariableException, DFDLOperationException {

        // The source must exist and expose a stream; if either is null, the error is reported as a
        // missing variable under the source name, which checkRequest maps to FALSIFIED.
        CustomMessage sourceMessage = context.getMessage(daffodilAssertion.getSourceVar());
        if (null == sourceMessage ||
            null == sourceMessage.getInputStream()
        ) {
            throw new NoSuchVariableException( daffodilAssertion.getSourceVar(), messages[6]);
        }

        final CustomMessage outputMessage = context.getMessage( daffodilAssertion.getOutputVar() );

        final CustomContentType requiredOutputContentType =
                resolveContentType(daffodilAssertion, context);

        // Expansion happens before the factory call, so the factory receives concrete values
        // together with the processor name, not variable references.
        List<DFDLProcessorProperty> properties = expandedProperties(daffodilAssertion, context);

        DFDLProcessor processor = DFDLProcessorFactory.getInstance().get(
                daffodilAssertion.getProcessorName(), properties, context );

        // Any operation other than UNPARSE goes to parseMessage.
        if ( daffodilAssertion.getOperation() == DFDLTransformationAssertion.Operation.UNPARSE ) {

            unparseMessage(processor, sourceMessage, outputMessage, requiredOutputContentType);

        } else {

            parseMessage(processor, sourceMessage, outputMessage, requiredOutputContentType);

        }

    }

    /**
     * Returns a new list in the configured order. Properties named in variablePropertyNames are
     * copied with their value expanded against the context, and all others are reused as they are.
     * A null or empty configuration gives an empty list.
     */
    private List<DFDLProcessorProperty> expandedProperties(
            DFDLTransformationAssertion daffodilAssertion,
            CustomPolicyContext context
    ) {

        List<DFDLProcessorProperty> advancedProperties = daffodilAssertion.getAdvancedProperties();
        List<DFDLProcessorProperty> expandedAdvancedProperties = new ArrayList<>();

        if (advancedProperties == null || advancedProperties.isEmpty()) {
            return expandedAdvancedProperties;
        }

        for (DFDLProcessorProperty p : advancedProperties) {
            if (variablePropertyNames.contains(p.getUniqueName() )) {
                expandedAdvancedProperties.add( new DFDLProcessorProperty(p.getType(), p.getName(), p.getNamespace(),
                        context.expandVariable(p.getValue())));
            } else {
                expandedAdvancedProperties.add(p);
            }
        }

        return expandedAdvancedProperties;
    }

    private void parseMessage(
            final DFDLProcessor proc,
            final CustomMessage sourceMessage,
            final CustomMessage outputMessage,
            final CustomContentType requiredOutputContentType
    ) throws CustomMessageAccessException, DFDLOperationException {
        int outType;
        // Only XML and JSON targets are accepted for parsing; for example, a text/plain target
        // throws DFDLOperationException, which checkRequest turns into FALSIFIED.
        if (requiredOutputContentType.isXml()) {
            outType = DFDLProcessor.XML_INFOSET;
        } else if (requiredOutputContentType.isJson()) {
            outType = DFDLProcessor.JSON_INFOSET;
        } else {
            throw new DFDLOperationException(messages[8] + requiredOutputContentType.getFullValue());
        }
        // The whole result is buffered in memory before the output stream is replaced, so a parse
        // that throws leaves the output message untouched.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        proc.parse(sourceMessage.getInputStream(), baos, outType);
        outputMessage.setInputStream(new ByteArrayInputStream(baos.toByteArray()));
        outputMessage.setContentType(requiredOutputContentType);
    }

    private void unparseMessage(
            final DFDLProcessor proc,
            final CustomMessage sourceMessage,
            final CustomMessage outputMessage,
            final CustomContentType requiredOutputContentType
    ) throws CustomMessageAccessException, DFDLOperationException {
        int inType;
        // The infoset format comes from the source content type: JSON if it reports JSON, XML for
        // anything else, unlike parseMessage, which rejects unknown types.
        if ( sourceMessage.getContentType().isJson() ) {
            inType = DFDLProcessor.JSON_INFOSET;
        } else {
            inType = DFDLProcessor.XML_INFOSET;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        proc.unparse(sourceMessage.getInputStream(), inType, baos);
        outputMessage.setInputStream(new ByteArrayInputStream(baos.toByteArray()));
        // The resolved content type is applied as is, whatever bytes the unparse produced.
        outputMessage.setContentType(requiredOutputContentType);
    }

    private CustomContentType resolveContentType(
            final DFDLTransformationAssertion daffodilAssertion,
            final CustomPolicyContext context
    ) throws DFDLOperationException {
        String requiredOutputContentType;
        // Expansion is skipped when setCustomAssertion found no variable references, so a literal
        // type is used directly.
        if (outputTypeHasVariables) {
            requiredOutputContentType = context.expandVariable(
                    daffodilAssertion.getOutputContentType());
        } else {
            requiredOutputContentType = daffodilAssertion.getOutputContentType();
        }
        // A blank result, for example a variable that expands to whitespace, falls back to the
        // operation's default content type and logs a warning naming it.
        if ( StringUtils.isBlank(requiredOutputContentType)) {
            requiredOutputContentType = daffodilAssertion.getOperation()
                    .getDefaultOutputContentType();
            logger.log(Level.WARNING, messages[4], requiredOutputContentType);
        }
        try {
            return context.createContentType(requiredOutputContentType);
        } catch ( IOException e ) {
            throw new DFDLOperationException(messages[5] + requiredOutputContentType);
        }
    }

    /**
     * When the type does not match, audits a warning naming the expected and actual assertion
     * classes before returning false.
     */
    private boolean isDfdlAssertion(final CustomAssertion assertion) {
        if ( assertion instanceof DFDLTransformationAssertion )
            return true;

        auditWarn(String.format(messages[3],
                DFDLTransformationAssertion.class.getSimpleName(),
                assertion.getClass().getSimpleName() ));
        return false;
    }

    @Override
    public void setCustomAssertion(CustomAssertion customAssertion) {
        super.setCustomAssertion(customAssertion);
        if ( customAssertion instanceof DFDLTransformationAssertion) {
            DFDLTransformationAssertion daffodilAssertion = (DFDLTransformationAssertion) customAssertion;
            // Pre-computes for this assertion whether the output type and each property value
            // reference context variables, so transform only expands where needed.
            outputTypeHasVariables = ContextVariablesUtils.getReferencedNames(
                    daffodilAssertion.getOutputContentType()).length > 0;

            List<DFDLProcessorProperty> properties = daffodilAssertion.getAdvancedProperties();
            if ( properties != null ) {
                // Clearing drops names recorded for a previously set assertion; it happens only
                // when the new assertion has a property list.
                variablePropertyNames.clear();
                properties.forEach( p -> {
                    if (ContextVariablesUtils.getReferencedNames(p.getValue()).length > 0)
                        variablePropertyNames.add(p.getUniqueName());
                });
            }

        }
    }

    /**
     * Texts used in audits and logs, looked up by position; each is built by xorDecode when the
     * class is initialized.
     */
    private static final String[] messages;
    static {
        messages = new String[]{
                xorDecode(prepareChars(""))
        ,       xorDecode(prepareChars(""))
        ,       xorDecode(prepareChars(""))
        ,       xorDecode(prepareChars(""))
        ,       xorDecode(prepareChars(""))
        ,       xorDecode(prepareChars(""))
        ,       xorDecode(prepareChars("")) // 6
        ,       xorDecode(prepareChars(""))
        ,       xorDecode(prepareChars("")) // 8
        ,       xorDecode(prepareChars(""))
        ,       xorDecode(prepareChars(""))
        };
    }

    /**
     * A one-character input has that character XORed with a fixed character before xorDecode;
     * longer or empty inputs pass through unchanged.
     */
    private static char[] prepareChars( final String s ) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 'g');
        }
        return chars;
    }

    /**
     * Works in place: the character at position i is XORed with one of five key characters chosen
     * by i % 5, so the key repeats every five positions, and the interned result is returned. The
     * array passed in is overwritten.
     */
    private static String xorDecode(final char[] charsIn) {
        char[] chars = charsIn;
        int length = chars.length;
        int i = 0;
        while (length > i) {
            char[] target = chars;
            int savedLength = length;
            int index = i;
            target[index]=(char)(chars[i] ^
                    (i % 5 == 0 ? '#' :
                            (i % 5 == 1 ? '5' :
                                    (i % 5 == 2 ? '\u0014' :
                                            (i % 5 == 3 ? '<' : 'g')))));
            i++;
            length=savedLength;
        }
        return new String(chars).intern();
    }
}
