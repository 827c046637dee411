/*
 * A modal dialog that shows the given property, or empty fields for a new one. On OK it builds a
 * new DFDLProcessorProperty from the fields and leaves the property passed in untouched. The
 * caller reads isConfirmed and getData after the dialog closes. Cancel, Escape and the close box
 * are handed to AdvancedPropertiesCancelAction and AdvancedPropertiesCancelListener.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorProperty;
import com.dalretec.custom.assertions.dfdl.transform.common.ResourceUtil;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits one advanced property: an external DFDL variable or a Daffodil tunable.
 */
public class DFDLProcessorAdvancedPropertiesDialog extends JDialog {
    static final long serialVersionUID = -1786016529331460862L;

    private final ResourceBundle bundle = ResourceUtil.getGuiResourceBundle();
    final JComboBox<String> typeComboBox;
    final JTextField nameField = new JTextField(20);
    final JTextField namespaceField = new JTextField(20);
    final JTextField valueField = new JTextField(20);
    final JButton okButton = new JButton(bundle.getString("button.ok"));
    private boolean confirmed;
    /**
     * Null until OK succeeds.
     */
    private DFDLProcessorProperty data;

    /**
     * @param property the property to edit, or null for a new one
     */
    public DFDLProcessorAdvancedPropertiesDialog(final DFDLProcessorProperty property) {
        setTitle(bundle.getString("advanced.title"));
        setModal(true);
        // Index 0 is an external variable and index 1 a tunable; the same order is read when the
        // dialog opens and again on OK.
        typeComboBox = new JComboBox<>(new String[]{
                bundle.getString("advanced.type.external"), bundle.getString("advanced.type.tunable")});
        if (property != null) {
            typeComboBox.setSelectedIndex(property.getType() == DFDLProcessorProperty.TUNABLE_PROPERTY ? 1 : 0);
            nameField.setText(property.getName());
            namespaceField.setText(property.getNamespace());
            valueField.setText(property.getValue());
        }
        final JButton cancelButton = new JButton(bundle.getString("button.cancel"));
        setContentPane(AdvancedPropertiesPanel.form(new Component[][]{
                {new JLabel(bundle.getString("advanced.type")), typeComboBox},
                {new JLabel(bundle.getString("advanced.name")), nameField},
                {new JLabel(bundle.getString("advanced.namespace")), namespaceField},
                {new JLabel(bundle.getString("advanced.value")), valueField}}, null, okButton, cancelButton));
        // Enter presses OK.
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(e -> onOK());
        cancelButton.addActionListener(new AdvancedPropertiesCancelAction(this));
        // The close box does nothing by itself, so closing goes only through the listener added
        // next.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new AdvancedPropertiesCancelListener(this));
        ((JComponent) getContentPane()).registerKeyboardAction(new AdvancedPropertiesCancelAction(this),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        pack();
    }

    private void onOK() {
        // A blank name shows an error and keeps the dialog open with its input.
        if (StringUtils.isBlank(nameField.getText())) {
            JOptionPane.showMessageDialog(this, bundle.getString("advanced.error.name"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        data = new DFDLProcessorProperty(
                typeComboBox.getSelectedIndex() == 1 ? DFDLProcessorProperty.TUNABLE_PROPERTY : DFDLProcessorProperty.EXTERNAL_PROPERTY,
                nameField.getText().trim(), StringUtils.trimToNull(namespaceField.getText()), valueField.getText());
        // Set before dispose, so anything that reacts to the dialog closing already sees it as
        // confirmed.
        confirmed = true;
        dispose();
    }

    void onCancel() {
        confirmed = false;
        dispose();
    }

    boolean isConfirmed() {
        return confirmed;
    }

    DFDLProcessorProperty getData() {
        return data;
    }
}
