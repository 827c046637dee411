/*
 * Holds the settings of one DFDL transformation step: the processor name to run, whether it parses
 * or unparses, the message variable read and the one written, an optional output content type and
 * the assertion's own advanced properties. Each Operation carries the content type that is written
 * when none is set: XML for parse and octet-stream for unparse.
 */
package com.dalretec.custom.assertions.dfdl.transform;

import com.dalretec.policy.assertion.ext.CustomAssertion;

import java.util.ArrayList;
import java.util.List;

/**
 * The DFDL transformation assertion as a policy holds it: which processor parses or unparses which message variable
 * into which other one.
 */
public class DFDLTransformationAssertion implements CustomAssertion {

    private static final long serialVersionUID = 3094622195328612541L;

    public enum Operation {
        PARSE("application/xml"),
        UNPARSE("application/octet-stream");

        private final String defaultOutputContentType;

        Operation(final String defaultOutputContentType) {
            this.defaultOutputContentType = defaultOutputContentType;
        }

        public String getDefaultOutputContentType() {
            return defaultOutputContentType;
        }
    }

    private String processorName;
    /**
     * A new assertion parses the message in "request" into "response", and the test helper relies
     * on these defaults.
     */
    private Operation operation = Operation.PARSE;
    private String sourceVar = "request";
    private String outputVar = "response";
    /**
     * Null or blank means the operation's default content type is used; the tests expect a blank
     * value on a parse to write application/xml.
     */
    private String outputContentType;
    private List<DFDLProcessorProperty> advancedProperties = new ArrayList<>();

    public String getProcessorName() {
        return processorName;
    }

    public void setProcessorName(String processorName) {
        this.processorName = processorName;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getSourceVar() {
        return sourceVar;
    }

    public void setSourceVar(String sourceVar) {
        this.sourceVar = sourceVar;
    }

    public String getOutputVar() {
        return outputVar;
    }

    public void setOutputVar(String outputVar) {
        this.outputVar = outputVar;
    }

    public String getOutputContentType() {
        return outputContentType;
    }

    public void setOutputContentType(String outputContentType) {
        this.outputContentType = outputContentType;
    }

    public List<DFDLProcessorProperty> getAdvancedProperties() {
        return advancedProperties;
    }

    public void setAdvancedProperties(List<DFDLProcessorProperty> advancedProperties) {
        // Keeps the given list itself; the console dialog passes a list it has just built from its
        // table.
        this.advancedProperties = advancedProperties;
    }
}
