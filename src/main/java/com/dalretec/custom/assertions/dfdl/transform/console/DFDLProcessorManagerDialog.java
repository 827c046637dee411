package com.dalretec.custom.assertions.dfdl.transform.console;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorConfigEntity;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorEntityManager;
import com.dalretec.custom.assertions.dfdl.transform.common.ResourceUtil;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLEntityManagerException;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.StringUtils;

/**
 * View to manage the DFDL processor properties
 * It allows a user to insert, update and delete existing DFDL processor settings in the system
 */
public class DFDLProcessorManagerDialog extends JDialog {
    private static final Logger LOGGER = Logger.getLogger( DFDLProcessorManagerDialog.class.getName() );
    private JPanel contentPane;
    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private JButton closeButton;
    private JTable entityTable;
    private final transient DFDLProcessorEntityManager entityManager;
    private DefaultTableModel entityTableModel;
    private static final int SCHEMA_NAME_COL = 1;
    private static final String KEY_PREFIX =
            cyclicXorToString(stringToChars(""));
    static final long serialVersionUID = 2355024328973728383L;

    // encoded string constants

    private static final String[] labelTexts = {cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars("")),
                                                cyclicXorToString(stringToChars(""))};

    /**
     * Dialog that lists the available DFDL processor settings and gives the administrator the ability to manage them
     * @param owner A window that represents a parent for this dialog
     * @param consoleContext The console context passed to the entity manager
     */
    public DFDLProcessorManagerDialog( final Frame owner,
                                       final Map consoleContext ){
       super(owner, ResourceUtil.getGuiResourceBundle().getString( labelTexts[10] ) );
       $$$setupUI$$$();
       initializeControls();
       this.entityManager = new DFDLHighLevelProcessorEntityManager( consoleContext );
       doList(); // refresh the list model
       pack();
    }

    private void initializeControls() {
        setContentPane(contentPane);
        setModal(true);
        getRootPane().setDefaultButton(closeButton);
        closeButton.addActionListener(e -> onCancel());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener( new ManagerCancelListener( this ) );
        contentPane.registerKeyboardAction(e -> onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        addButton.addActionListener(e -> doAdd());
        editButton.addActionListener(e -> doEdit());
        removeButton.addActionListener(e -> doRemove());
        initializeEntityTableControl();
        enableAndDisableComponents();
        pack();
    }

    private void initializeEntityTableControl() {
        this.entityTableModel = new DefaultTableModel(
                new Object[]{ResourceUtil.getGuiResourceBundle().getString(labelTexts[1]),
                        ResourceUtil.getGuiResourceBundle().getString(labelTexts[0])},0){
            static final long serialVersionUID = 4769308484304239449L;
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        entityTable.setModel( this.entityTableModel );
        entityTable.getTableHeader().setReorderingAllowed(false);
        // configure selection properties
        entityTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        final TableColumnModel columnModel = entityTable.getColumnModel();
        final TableColumn statusCol = columnModel.getColumn(0);
        statusCol.setMinWidth(10);
        statusCol.setPreferredWidth(20);
        final TableColumn col = columnModel.getColumn(SCHEMA_NAME_COL);
        col.setMinWidth(30);
        col.setPreferredWidth(180);
        //set up our row sorter on name by default. (Schema name is the 2nd column)
        final TableRowSorter<TableModel> sorter = new TableRowSorter<>(entityTableModel);
        final List<RowSorter.SortKey> sortKeys = new ArrayList<>(2);
        sortKeys.add(new RowSorter.SortKey(SCHEMA_NAME_COL, SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);
        sorter.setComparator(SCHEMA_NAME_COL, String.CASE_INSENSITIVE_ORDER);
        entityTable.setRowSorter(sorter);
        sorter.sort();
        entityTable.getSelectionModel().addListSelectionListener(e ->
                enableAndDisableComponents());
        entityTable.addMouseListener( new ProcessorManagerClickAdapter( this ));
    }

    final void doList() {
        entityTableModel.setRowCount( 0 ); // clear current rows
        try{
            entityManager.getAll().forEach(entity ->
                    entityTableModel.addRow(new Object[]{entity.isEnabled() ? labelTexts[12] : labelTexts[11], entity.getEntityName()}));
        } catch (DFDLEntityManagerException e) {
            reportError(e);
        }
    }

    private void doAdd() {
        displayProcessorPropertiesDialog(null);
    }

    final void doEdit() {
        final String selectedEntityName = getSelectedEntityName();
        if (StringUtils.isBlank(selectedEntityName))
            return;

        try{
            final DFDLProcessorConfigEntity processorToEdit = entityManager.get( selectedEntityName );
            this.displayProcessorPropertiesDialog(processorToEdit);
        } catch (DFDLEntityManagerException e ) {
            reportError( e );
        }
    }

    private void doRemove() {
        final String selectedEntityName = getSelectedEntityName();

        if (StringUtils.isBlank(selectedEntityName))
            return;

        final int result = JOptionPane.showConfirmDialog(this,
                                                         labelTexts[14] + selectedEntityName + "",
                                                         labelTexts[13],
                                                         JOptionPane.OK_CANCEL_OPTION,
                                                         JOptionPane.WARNING_MESSAGE);
        if ( result == JOptionPane.OK_OPTION )
            try{
                entityManager.delete(selectedEntityName);
                doList();
            } catch ( DFDLEntityManagerException e ) {
                this.reportError( e );
            }
    }

    private void displayProcessorPropertiesDialog(final DFDLProcessorConfigEntity processor) {
        final DFDLProcessorPropertiesDialog dialog =
                new DFDLProcessorPropertiesDialog(processor,this.entityManager);
        dialog.addWindowListener( new PropertiesDialogClosedListener( this, dialog ) );
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true);
    }

    private void enableAndDisableComponents() {
        final boolean isChoiceActive = entityTable.getSelectedRow() > -1;

        addButton.setEnabled( true );
        editButton.setEnabled( isChoiceActive );
        removeButton.setEnabled( isChoiceActive );
    }

    private void reportError( final DFDLEntityManagerException e ) {
        LOGGER.log( Level.WARNING, e.getMessage(), e );
        JOptionPane.showMessageDialog(this,
                                      e.getMessage(),
                                      labelTexts[15],
                                      JOptionPane.ERROR_MESSAGE);
    }

    private String getSelectedEntityName() {
        String selectedEntityName = null;
        final int row = entityTable.getSelectedRow();
        if ( row >= 0 )
            selectedEntityName = (String)entityTable.getValueAt( row, SCHEMA_NAME_COL );

        return selectedEntityName;
    }

    final void onCancel() {
        dispose();
    }


    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        addButton = new JButton();
        this.$$$loadButtonText$$$(addButton, ResourceBundle.getBundle(labelTexts[6]).getString(labelTexts[4]));
        panel2.add(addButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        editButton = new JButton();
        this.$$$loadButtonText$$$(editButton, ResourceBundle.getBundle(labelTexts[8]).getString(labelTexts[3]));
        panel2.add(editButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        removeButton = new JButton();
        this.$$$loadButtonText$$$(removeButton, ResourceBundle.getBundle(labelTexts[2]).getString(labelTexts[9]));
        panel2.add(removeButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        closeButton = new JButton();
        this.$$$loadButtonText$$$(closeButton, ResourceBundle.getBundle(labelTexts[5]).getString(labelTexts[7]));
        panel2.add(closeButton, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        entityTable = new JTable();
        scrollPane1.setViewportView(entityTable);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }


    /**
     * First step of decoding the encoded string constants of this class.
     */
    private static char[] stringToChars(String encodedBytes) {
        char [] encoded = encodedBytes.toCharArray();
        if (encoded.length == 1) encoded[0] ^= 13;
        return encoded;
    }

    /**
     * Second step of decoding: XORs each char with a repeating five-value key.
     */
    private static String cyclicXorToString(char[] encoded) {
        final int len = encoded.length;
        for (int i = 0; i < len; i++) {
            int k;
            switch(i % 5) {
                case 0: k = 82; break;
                case 1: k = 85; break;
                case 2: k = 23; break;
                case 3: k = 100; break;
                default: k = 13; break;
            }
            encoded[i] ^= k;
        }
        return new String(encoded).intern();
    }
}
