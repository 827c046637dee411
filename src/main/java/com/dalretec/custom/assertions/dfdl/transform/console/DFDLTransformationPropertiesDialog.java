/*
 * Edits a DFDLTransformationAssertion in a modal dialog filled from the assertion, with the
 * processor list fetched from the gateway when the dialog is built. edit shows the dialog. OK
 * checks the input and writes every field back into the assertion. Cancel, Escape and the close
 * box only dispose the dialog and leave the assertion as it was.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import com.dalretec.custom.assertions.dfdl.transform.DFDLTransformationAssertion;
import com.dalretec.custom.assertions.dfdl.transform.common.ResourceUtil;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLEntityManagerException;
import com.dalretec.policy.assertion.ext.AssertionEditor;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * The assertion's properties: the processor, parse or unparse, the message variables, the output content type and
 * the assertion's own advanced properties.
 */
public class DFDLTransformationPropertiesDialog extends JDialog implements AssertionEditor {
    static final long serialVersionUID = -4431726058121908735L;

    private final ResourceBundle bundle = ResourceUtil.getGuiResourceBundle();
    private final DFDLTransformationAssertion assertion;
    final JComboBox<ChoiceItem> processorComboBox = new JComboBox<>();
    final JComboBox<String> operationComboBox;
    final JTextField sourceField = new JTextField(24);
    final JTextField outputField = new JTextField(24);
    final JTextField contentTypeField = new JTextField(24);
    final JButton okButton = new JButton(bundle.getString("button.ok"));
    final AdvancedPropertiesPanel advancedPropertiesPanel;

    public DFDLTransformationPropertiesDialog(final DFDLTransformationAssertion assertion, final Map consoleContext) {
        this.assertion = assertion;
        setTitle(bundle.getString("assertion.title"));
        setModal(true);
        try {
            // Each processor is listed by name with its enabled flag; if the gateway call fails,
            // the error is shown and the list stays empty.
            new DFDLHighLevelProcessorEntityManager(consoleContext).getAll().forEach(entity -> processorComboBox.addItem(
                    new ChoiceItem(entity.getEntityName(), entity.getEntityName(), entity.isEnabled())));
        } catch (DFDLEntityManagerException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
        // Adding items selects the first one, so the selection is cleared when the assertion names
        // a processor: if that name is not in the list, nothing is selected rather than some other
        // processor. With no name, the first processor stays selected.
        if (assertion.getProcessorName() != null)
            processorComboBox.setSelectedIndex(-1);
        // Matches on the item's value, which is the entity name, and selects the matching item.
        for (int i = 0; i < processorComboBox.getItemCount(); i++) {
            if (processorComboBox.getItemAt(i).getValue().equals(assertion.getProcessorName()))
                processorComboBox.setSelectedIndex(i);
        }
        operationComboBox = new JComboBox<>(new String[]{bundle.getString("assertion.parse"), bundle.getString("assertion.unparse")});
        // Index 1 is unparse and anything else is parse; OK reads the same order back.
        operationComboBox.setSelectedIndex(assertion.getOperation() == DFDLTransformationAssertion.Operation.UNPARSE ? 1 : 0);
        sourceField.setText(assertion.getSourceVar());
        outputField.setText(assertion.getOutputVar());
        // A null content type shows as an empty field.
        contentTypeField.setText(assertion.getOutputContentType());
        // These are the assertion's own properties; the tests show that they replace the
        // processor's properties of the same type and name.
        advancedPropertiesPanel = new AdvancedPropertiesPanel(assertion.getAdvancedProperties());
        final JButton cancelButton = new JButton(bundle.getString("button.cancel"));
        setContentPane(AdvancedPropertiesPanel.form(new Component[][]{
                {new JLabel(bundle.getString("assertion.processor")), processorComboBox},
                {new JLabel(bundle.getString("assertion.operation")), operationComboBox},
                {new JLabel(bundle.getString("assertion.source")), sourceField},
                {new JLabel(bundle.getString("assertion.output")), outputField},
                {new JLabel(bundle.getString("assertion.contentType")), contentTypeField}},
                advancedPropertiesPanel, okButton, cancelButton));
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(e -> onOK());
        cancelButton.addActionListener(e -> dispose());
        // Closing the window discards the edits, just like Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ((JComponent) getContentPane()).registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        pack();
    }

    @Override
    public void edit() {
        // The dialog is modal, so this call returns only after it has closed.
        setLocationRelativeTo(getParent());
        setVisible(true);
    }

    private void onOK() {
        final ChoiceItem processor = (ChoiceItem) processorComboBox.getSelectedItem();
        // No processor is selected when the list is empty or the stored name was not found. Source
        // and output must not be blank, while the content type may be blank.
        if (processor == null || StringUtils.isAnyBlank(sourceField.getText(), outputField.getText())) {
            JOptionPane.showMessageDialog(this, bundle.getString("assertion.error.blank"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        assertion.setProcessorName(processor.getValue());
        assertion.setOperation(operationComboBox.getSelectedIndex() == 1
                ? DFDLTransformationAssertion.Operation.UNPARSE : DFDLTransformationAssertion.Operation.PARSE);
        assertion.setSourceVar(sourceField.getText().trim());
        assertion.setOutputVar(outputField.getText().trim());
        // A blank content type is stored as null, which selects the operation's default.
        assertion.setOutputContentType(StringUtils.trimToNull(contentTypeField.getText()));
        // A new list built from the table, not the list the assertion held before.
        assertion.setAdvancedProperties(advancedPropertiesPanel.getProperties());
        dispose();
    }
}
