/*
 * A modal dialog that edits a processor entity, or a new empty one when none is given; the name
 * can be typed only for a new entity. Browse reads the chosen file into memory. OK checks the name
 * and, for a new entity, refuses a name already on the gateway. It then copies the fields into the
 * entity and validates and saves it through the entity manager; the dialog is confirmed and closed
 * only when both succeed. Any refusal is shown and leaves the dialog open.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorConfigEntity;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorEntityManager;
import com.dalretec.custom.assertions.dfdl.transform.common.DFDLConstants;
import com.dalretec.custom.assertions.dfdl.transform.common.ResourceUtil;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLEntityManagerException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates or edits a DFDL processor: its name, whether it is enabled, its saved parser and its advanced properties.
 */
public class DFDLProcessorPropertiesDialog extends JDialog {
    static final long serialVersionUID = 8032541712658214103L;

    private final ResourceBundle bundle = ResourceUtil.getGuiResourceBundle();
    /**
     * Transient, so it is left out when the dialog itself is serialized.
     */
    private final transient DFDLProcessorEntityManager entityManager;
    /**
     * OK writes the fields into this object before validating, so the caller's entity holds the
     * edits even when the save is refused.
     */
    private final DFDLProcessorConfigEntity entity;
    private final boolean newEntity;
    final JTextField nameField = new JTextField(24);
    final JCheckBox enabledCheckBox = new JCheckBox(bundle.getString("processor.enabled"));
    final JTextField parserFileField = new JTextField(24);
    final JButton okButton = new JButton(bundle.getString("button.ok"));
    final AdvancedPropertiesPanel advancedPropertiesPanel;
    /**
     * Null until a file is read; while it is null, OK leaves the entity's stored parser unchanged.
     */
    private byte[] parserBytes;
    private boolean confirmed;

    /**
     * @param entity        the processor to edit, or null for a new one
     * @param entityManager where the processor is validated and saved
     */
    public DFDLProcessorPropertiesDialog(final DFDLProcessorConfigEntity entity, final DFDLProcessorEntityManager entityManager) {
        this.entityManager = entityManager;
        // newEntity decides both whether the name is editable and whether OK checks for a
        // duplicate name.
        this.newEntity = entity == null;
        this.entity = newEntity ? new DFDLProcessorConfigEntity() : entity;
        setTitle(bundle.getString("processor.title"));
        setModal(true);
        nameField.setText(this.entity.getEntityName());
        // The name is what contains and the manager look the entity up by, so an existing
        // processor cannot be renamed here.
        nameField.setEditable(newEntity);
        enabledCheckBox.setSelected(this.entity.isEnabled());
        // The path is only shown; setParserFile sets it after a successful read.
        parserFileField.setEditable(false);
        final JButton browseButton = new JButton(bundle.getString("processor.browse"));
        browseButton.addActionListener(e -> onBrowse());
        final JPanel parserPanel = new JPanel(new BorderLayout(5, 0));
        parserPanel.add(parserFileField, BorderLayout.CENTER);
        parserPanel.add(browseButton, BorderLayout.EAST);
        advancedPropertiesPanel = new AdvancedPropertiesPanel(this.entity.getAdvancedProperties());
        final JButton cancelButton = new JButton(bundle.getString("button.cancel"));
        setContentPane(AdvancedPropertiesPanel.form(new Component[][]{
                {new JLabel(bundle.getString("processor.name")), nameField},
                {new JLabel(), enabledCheckBox},
                {new JLabel(bundle.getString("processor.parser")), parserPanel},
                {new JLabel(bundle.getString("processor.stored")), new JLabel(StringUtils.defaultString(this.entity.getSchemaMetadata()))}},
                advancedPropertiesPanel, okButton, cancelButton));
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(e -> onOK());
        cancelButton.addActionListener(e -> onCancel());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new PropertiesCancelListener(this));
        ((JComponent) getContentPane()).registerKeyboardAction(e -> onCancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        pack();
    }

    private void onBrowse() {
        final JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            setParserFile(chooser.getSelectedFile());
    }

    /**
     * Takes the saved parser from the file, unless it is too large or cannot be read.
     */
    void setParserFile(final File file) {
        // The size is checked before reading. File.length gives 0 for a missing file, so such a
        // file passes here and then fails in readAllBytes with the file error instead.
        if (file.length() > DFDLConstants.MAX_PARSER_FILE_SIZE_BYTES) {
            showError(MessageFormat.format(bundle.getString("processor.error.size"), DFDLConstants.MAX_PARSER_FILE_SIZE));
            return;
        }
        try {
            // If reading fails, parserBytes and the shown path keep their earlier values.
            parserBytes = Files.readAllBytes(file.toPath());
            parserFileField.setText(file.getPath());
        } catch (IOException e) {
            showError(MessageFormat.format(bundle.getString("processor.error.file"), e.getMessage()));
        }
    }

    private void onOK() {
        // A name typed as " orders " is saved as "orders".
        final String name = nameField.getText().trim();
        try {
            if (name.isEmpty()) {
                showError(bundle.getString("processor.error.name"));
                return;
            }
            // This check asks the gateway, so it can throw DFDLEntityManagerException as well;
            // that is caught below in the same way as a refused save.
            if (newEntity && entityManager.contains(name)) {
                showError(bundle.getString("processor.error.exists"));
                return;
            }
            entity.setEntityName(name);
            entity.setEnabled(enabledCheckBox.isSelected());
            entity.setAdvancedProperties(advancedPropertiesPanel.getProperties());
            if (parserBytes != null)
                entity.setSchemaBytes(parserBytes);
            // Validation comes first, and if it throws, nothing is saved.
            entityManager.validate(entity);
            entityManager.saveOrUpdate(entity);
        } catch (DFDLEntityManagerException e) {
            showError(e.getMessage());
            return;
        }
        // Reached only after the save has succeeded.
        confirmed = true;
        dispose();
    }

    private void showError(final String message) {
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    void onCancel() {
        confirmed = false;
        dispose();
    }

    /**
     * Releases the dialog and the parser that it read.
     */
    void close() {
        // Drops the file contents and closes without changing confirmed.
        parserBytes = null;
        dispose();
    }

    boolean isConfirmed() {
        return confirmed;
    }
}
