/*
 * Drives the plug-in's console dialogs through Swing against a gateway whose store starts with one
 * processor, and checks both the widgets and what reaches the store. Each test gets a gateway in a
 * fresh temp directory, the processor saved through the extension interface, a low-level manager
 * reading the same store, and the parser bytes written to a file. Dialog work runs on the event
 * thread through onEdt or invokeAndWait. A click that opens a modal message is started with
 * invokeLater, then answer polls for the JOptionPane and replies OK. Teardown disposes every
 * window before the gateway is unloaded.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import static com.dalretec.custom.assertions.dfdl.transform.TestSupport.PROCESSOR;
import static com.dalretec.custom.assertions.dfdl.transform.TestSupport.processor;
import static com.dalretec.custom.assertions.dfdl.transform.TestSupport.sourceProperty;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalretec.custom.assertions.dfdl.transform.DFDLLowLevelProcessorEntityManager;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorConfigEntity;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorProperty;
import com.dalretec.custom.assertions.dfdl.transform.DFDLTransformationAssertion;
import com.dalretec.custom.assertions.dfdl.transform.TestSupport;
import com.dalretec.custom.assertions.dfdl.transform.common.ResourceUtil;
import com.dalretec.policy.assertion.ext.CustomAssertionUI;
import com.dalretec.policy.assertion.ext.action.CustomTaskActionUI;
import com.dalretec.policy.host.Gateway;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test body runs on its own thread, so a modal dialog that never closes fails that test after
 * 120 s instead of blocking the run.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ConsoleJobsTest {

    /**
     * A new directory for each test, holding the gateway's store and the files the dialogs load.
     */
    @TempDir
    Path directory;
    private Gateway gateway;
    /**
     * Reads the gateway's store directly, so checks see what a dialog saved without going back
     * through the console.
     */
    private DFDLLowLevelProcessorEntityManager stored;
    private File parserFile;

    @BeforeEach
    void loadModule() throws Exception {
        gateway = new Gateway(directory.resolve("store"));
        // The stored processor is named PROCESSOR; its "source" property value is "entity".
        TestSupport.store(gateway, processor("entity"));
        stored = new DFDLLowLevelProcessorEntityManager(gateway.getStore());
        // The saved parser is put on disk so dialogs load it the way they load a user's file.
        parserFile = Files.write(directory.resolve("record.bin"), TestSupport.savedParser()).toFile();
    }

    @AfterEach
    void unloadModule() throws Exception {
        // Runs on the event thread and catches windows a failed test left open, so none outlives
        // the gateway unloaded next.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
        gateway.unload();
    }

    /** Runs the action on the event thread, where Swing wants it, and returns its result. */
    private static <T> T onEdt(Callable<T> action) throws Exception {
        // invokeAndWait returns only after the task has run, so get never blocks; an exception
        // from the action comes back from get wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(action);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Runs the action on the event thread, as a click does, and answers OK to the message that it shows. */
    private static String answer(Runnable action) throws Exception {
        // invokeLater is used because a modal message would hold an invokeAndWait call until
        // closed, leaving the test thread unable to answer it.
        SwingUtilities.invokeLater(action);
        JOptionPane pane = waitFor(JOptionPane.class);
        // Setting the pane's value closes the dialog that JOptionPane made to show it.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        // String.valueOf lets a message that is not a String still be compared as text.
        return String.valueOf(pane.getMessage());
    }

    private static <T extends Component> T waitFor(Class<T> type) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 s, before failing; only showing windows are
        // searched, so disposed dialogs from earlier steps never match.
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? find(window, type) : null;
                if (found != null) return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + type.getSimpleName());
    }

    /**
     * Depth-first and returns the first match, which may be the component itself; null when none
     * is found.
     */
    private static <T extends Component> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) return type.cast(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private DFDLProcessorPropertiesDialog newProcessorDialog(String name) throws Exception {
        return onEdt(() -> {
            // The dialog gets a high-level manager over the console context, the same path the
            // console uses, and is built on the event thread.
            DFDLProcessorPropertiesDialog dialog = new DFDLProcessorPropertiesDialog(null,
                    new DFDLHighLevelProcessorEntityManager(gateway.consoleContext()));
            dialog.nameField.setText(name);
            return dialog;
        });
    }

    @Test
    void managerListsEditsByDoubleClickAndRemovesAfterConfirmation() throws Exception {
        // Instantiates the class the module names under "task.action.ui.class", as the host would.
        CustomTaskActionUI action = (CustomTaskActionUI) gateway.newInstance("task.action.ui.class");
        DFDLProcessorManagerDialog manager = onEdt(() -> (DFDLProcessorManagerDialog) action.getDialog(null));
        JTable table = find(manager, JTable.class);
        // Yields null unless there is exactly one row, so a wrong count fails the equality; column
        // 1 holds the name.
        assertEquals(PROCESSOR, onEdt(() -> table.getRowCount() == 1 ? table.getValueAt(0, 1) : null));

        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        // Two clicks at (5,5) form a double click on the selected row; it is sent later because
        // the edit dialog it opens may be modal.
        SwingUtilities.invokeLater(() -> table.dispatchEvent(
                new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
        DFDLProcessorPropertiesDialog edited = waitFor(DFDLProcessorPropertiesDialog.class);
        // The name is returned only if the field is read-only, so an existing processor's name
        // must not be editable.
        assertEquals(PROCESSOR, onEdt(() -> edited.nameField.isEditable() ? null : edited.nameField.getText()));
        SwingUtilities.invokeAndWait(edited::onCancel);

        // removeButton is a private field, hence reflection; answer then confirms the removal
        // prompt with OK.
        Field remove = DFDLProcessorManagerDialog.class.getDeclaredField("removeButton");
        remove.setAccessible(true);
        answer(((JButton) remove.get(manager))::doClick);
        assertEquals(0, (int) onEdt(table::getRowCount));
        assertFalse(stored.contains(PROCESSOR));
    }

    @Test
    void processorDialogValidatesAndSavesANewProcessor() throws Exception {
        DFDLProcessorPropertiesDialog dialog = newProcessorDialog("people");
        // All on the event thread: load the parser, disable the processor, add one property, then
        // OK, which returns only after its handling finishes.
        assertTrue(onEdt(() -> {
            dialog.setParserFile(parserFile);
            dialog.enabledCheckBox.setSelected(false);
            dialog.advancedPropertiesPanel.addRowToAdvancedProperty(sourceProperty("console"));
            dialog.okButton.doClick();
            return dialog.isConfirmed();
        }));

        DFDLProcessorConfigEntity entity = stored.get("people");
        assertFalse(entity.isEnabled());
        // The stored bytes must equal the parser exactly as saved by Daffodil.
        assertArrayEquals(TestSupport.savedParser(), entity.getSchemaBytes());
        assertEquals(List.of(sourceProperty("console")), entity.getAdvancedProperties());
    }

    @Test
    void processorDialogRefusesAStoredNameAnOversizedFileAndAFailedValidation() throws Exception {
        DFDLProcessorPropertiesDialog dialog = newProcessorDialog(PROCESSOR);
        SwingUtilities.invokeAndWait(() -> dialog.setParserFile(parserFile));
        // PROCESSOR is already in the store, so OK must show the bundle's "exists" text and leave
        // the dialog unconfirmed.
        assertEquals(ResourceUtil.getGuiResourceBundle().getString("processor.error.exists"), answer(dialog.okButton::doClick));
        assertFalse(dialog.isConfirmed());

        File large = directory.resolve("large.bin").toFile();
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // 17 × 1024 × 1024 = 17,825,792 bytes, just over 16 MiB; the refusal message is
            // expected to mention 16 and leave the path field empty.
            file.setLength(17L * 1024 * 1024);
        }
        DFDLProcessorPropertiesDialog other = newProcessorDialog("other");
        assertTrue(answer(() -> other.setParserFile(large)).contains("16"));
        assertEquals("", onEdt(other.parserFileField::getText));

        // A schema with no saved parser in it is accepted as a file, but OK must fail validation
        // and store nothing.
        File schema = Files.writeString(directory.resolve("schema.xsd"), "<xs:schema/>").toFile();
        SwingUtilities.invokeAndWait(() -> other.setParserFile(schema));
        answer(other.okButton::doClick);
        assertFalse(other.isConfirmed());
        assertFalse(stored.contains("other"));
    }

    @Test
    void aConfirmedPropertyReplacesTheEditedRowAndRowsOfItsUniqueName() throws Exception {
        // Properties "a" and external "b" sit beside a tunable "b"; the edit of "a" is confirmed
        // as external "b" with value "4".
        DFDLProcessorProperty first = new DFDLProcessorProperty(DFDLProcessorProperty.EXTERNAL_PROPERTY, "a", null, "1");
        DFDLProcessorProperty second = new DFDLProcessorProperty(DFDLProcessorProperty.EXTERNAL_PROPERTY, "b", null, "2");
        DFDLProcessorProperty tunable = new DFDLProcessorProperty(DFDLProcessorProperty.TUNABLE_PROPERTY, "b", null, "3");
        DFDLProcessorProperty confirmed = new DFDLProcessorProperty(DFDLProcessorProperty.EXTERNAL_PROPERTY, "b", null, "4");
        SwingUtilities.invokeAndWait(() -> {
            AdvancedPropertiesPanel panel = new AdvancedPropertiesPanel(List.of(first, second, tunable));
            DFDLProcessorAdvancedPropertiesDialog dialog = new DFDLProcessorAdvancedPropertiesDialog(first);
            dialog.nameField.setText("b");
            dialog.valueField.setText("4");
            dialog.okButton.doClick();
            // windowClosed is called directly with a null event instead of closing a real window.
            new AdvancedPropertiesClosedListener(panel, dialog, first).windowClosed(null);
            // The edited row is replaced and the old external "b" dropped, while the tunable "b",
            // of another type, stays.
            assertEquals(List.of(tunable, confirmed), panel.getProperties());

            // A cancelled dialog with no edited row must leave the list as it was.
            DFDLProcessorAdvancedPropertiesDialog cancelled = new DFDLProcessorAdvancedPropertiesDialog(null);
            cancelled.onCancel();
            new AdvancedPropertiesClosedListener(panel, cancelled, null).windowClosed(null);
            assertEquals(List.of(tunable, confirmed), panel.getProperties());
        });
    }

    @Test
    void assertionDialogWritesItsFieldsIntoTheAssertion() throws Exception {
        DFDLTransformationAssertion assertion = new DFDLTransformationAssertion();
        // "ui.class" names the assertion's UI class in the module.
        CustomAssertionUI ui = (CustomAssertionUI) gateway.newInstance("ui.class");
        SwingUtilities.invokeAndWait(() -> {
            DFDLTransformationPropertiesDialog dialog = (DFDLTransformationPropertiesDialog) ui.getEditor(assertion);
            // The editor preselects the only stored processor.
            assertEquals(PROCESSOR, ((ChoiceItem) dialog.processorComboBox.getSelectedItem()).getValue());
            // Index 1 is expected to map to UNPARSE.
            dialog.operationComboBox.setSelectedIndex(1);
            dialog.sourceField.setText("in");
            dialog.outputField.setText("out");
            dialog.contentTypeField.setText("text/csv");
            dialog.advancedPropertiesPanel.addRowToAdvancedProperty(sourceProperty("${caller}"));
            dialog.okButton.doClick();
        });

        assertEquals(PROCESSOR, assertion.getProcessorName());
        assertEquals(DFDLTransformationAssertion.Operation.UNPARSE, assertion.getOperation());
        assertEquals("in", assertion.getSourceVar());
        assertEquals("out", assertion.getOutputVar());
        assertEquals("text/csv", assertion.getOutputContentType());
        assertEquals(List.of(sourceProperty("${caller}")), assertion.getAdvancedProperties());
    }

    @Test
    void assertionDialogRefusesABlankSourceAndAProcessorThatIsGone() throws Exception {
        DFDLTransformationAssertion assertion = new DFDLTransformationAssertion();
        // A source of only a space counts as blank.
        DFDLTransformationPropertiesDialog dialog = onEdt(() -> {
            DFDLTransformationPropertiesDialog editor = new DFDLTransformationPropertiesDialog(assertion, gateway.consoleContext());
            editor.sourceField.setText(" ");
            return editor;
        });
        assertEquals(ResourceUtil.getGuiResourceBundle().getString("assertion.error.blank"), answer(dialog.okButton::doClick));
        // After the refusal the assertion keeps its defaults: no processor and source "request".
        assertNull(assertion.getProcessorName());
        assertEquals("request", assertion.getSourceVar());

        // The name is not in the store; the same blank-error text is expected, and the name stays
        // unchanged.
        assertion.setProcessorName("gone");
        DFDLTransformationPropertiesDialog gone = onEdt(() -> new DFDLTransformationPropertiesDialog(assertion, gateway.consoleContext()));
        assertEquals(ResourceUtil.getGuiResourceBundle().getString("assertion.error.blank"), answer(gone.okButton::doClick));
        assertEquals("gone", assertion.getProcessorName());
    }
}
