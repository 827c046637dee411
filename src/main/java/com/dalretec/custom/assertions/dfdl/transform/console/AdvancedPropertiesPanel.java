/*
 * Shows properties in a read-only, sortable table whose hidden fifth model column holds each
 * property object, so any view row leads back to its object after sorting. Add and Edit open the
 * property dialog with a window listener that receives the panel, the dialog and the property
 * being edited. Remove deletes the selected row, and Edit and Remove are enabled only while a row
 * is selected. The static cell and form helpers build the GridLayoutManager layouts that this
 * panel and the dialogs share.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorProperty;
import com.dalretec.custom.assertions.dfdl.transform.common.ResourceUtil;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * The advanced properties (external variables and tunables) of a processor or an assertion, with Add, Edit and Remove.
 */
class AdvancedPropertiesPanel extends JPanel
{
  static final long serialVersionUID = 5349276403718225620L;
  /**
   * Model index of the column that holds the DFDLProcessorProperty itself; the column is taken out
   * of the view but stays in the model, so model lookups with this index keep working.
   */
  private static final int PROPERTY_COL = 4;

  final JTable advancedPropertiesTable = new JTable( );
  final DefaultTableModel advancedPropertiesTableModel;
  private final JButton editButton;
  private final JButton removeButton;

  AdvancedPropertiesPanel( final List<DFDLProcessorProperty> properties )
  {
    final ResourceBundle bundle = ResourceUtil.getGuiResourceBundle( );
    advancedPropertiesTableModel = new DefaultTableModel( new Object[]{ bundle.getString( "advanced.type" ),
      bundle.getString( "advanced.name" ), bundle.getString( "advanced.namespace" ), bundle.getString( "advanced.value" ), "" }, 0 )
    {
      static final long serialVersionUID = -2306113893530436716L;

      @Override
      public boolean isCellEditable( int row, int column )
      {
        return( false );
      }
    };
    advancedPropertiesTable.setModel( advancedPropertiesTableModel );
    // removeColumn takes the column out of the view's column model only, so the table shows four
    // columns while each model row keeps five values.
    advancedPropertiesTable.removeColumn( advancedPropertiesTable.getColumnModel( ).getColumn( PROPERTY_COL ) );
    advancedPropertiesTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    // With a row sorter the view order can differ from the model order, so every selected row is
    // converted before it reaches the model.
    advancedPropertiesTable.setAutoCreateRowSorter( true );
    if( properties != null )
      properties.forEach( this::addRowToAdvancedProperty );

    final JButton addButton = new JButton( bundle.getString( "button.add" ) );
    editButton = new JButton( bundle.getString( "button.edit" ) );
    removeButton = new JButton( bundle.getString( "button.remove" ) );
    addButton.addActionListener( e -> openPropertyDialog( null ) );
    editButton.addActionListener( e -> openPropertyDialog( getSelectedProperty( ) ) );
    removeButton.addActionListener( e -> removeSelectedRow( ) );
    advancedPropertiesTable.getSelectionModel( ).addListSelectionListener( e -> enableButtons( ) );
    // Nothing is selected yet, so this first call disables Edit and Remove.
    enableButtons( );

    setBorder( BorderFactory.createTitledBorder( bundle.getString( "advanced.border" ) ) );
    setLayout( new GridLayoutManager( 1, 2, new Insets( 5, 5, 5, 5 ), -1, -1 ) );
    final JScrollPane scrollPane = new JScrollPane( advancedPropertiesTable );
    scrollPane.setPreferredSize( new java.awt.Dimension( 420, 120 ) );
    add( scrollPane, cell( 0, 0, GridConstraints.FILL_BOTH ) );
    final JPanel buttons = new JPanel( new GridLayoutManager( 4, 1, new Insets( 0, 0, 0, 0 ), -1, -1 ) );
    buttons.add( addButton, cell( 0, 0, GridConstraints.FILL_HORIZONTAL ) );
    buttons.add( editButton, cell( 1, 0, GridConstraints.FILL_HORIZONTAL ) );
    buttons.add( removeButton, cell( 2, 0, GridConstraints.FILL_HORIZONTAL ) );
    buttons.add( new Spacer( ), cell( 3, 0, GridConstraints.FILL_VERTICAL ) );
    add( buttons, cell( 0, 1, GridConstraints.FILL_VERTICAL ) );
  }

  /**
   * @param row a row of the table's view
   */
  DFDLProcessorProperty getDFDLPropertyAtRow( final int row )
  {
    // Converts the view row to a model row first: after sorting by name, view row 0 may be model
    // row 2, and reading the model at 0 would return a different property.
    return( (DFDLProcessorProperty) advancedPropertiesTableModel.getValueAt( advancedPropertiesTable.convertRowIndexToModel( row ), PROPERTY_COL ) );
  }

  void addRowToAdvancedProperty( final DFDLProcessorProperty property )
  {
    // Any type other than the tunable one is labelled as an external variable.
    final String type = ResourceUtil.getGuiResourceBundle( ).getString( property.getType( ) == DFDLProcessorProperty.TUNABLE_PROPERTY
      ? "advanced.type.tunable" : "advanced.type.external" );
    advancedPropertiesTableModel.addRow( new Object[]{ type, property.getName( ), property.getNamespace( ), property.getValue( ), property } );
  }

  List<DFDLProcessorProperty> getProperties( )
  {
    final List<DFDLProcessorProperty> properties = new ArrayList<>( );
    // Walks the model, not the view, so the returned order is the insertion order whatever column
    // the user sorted by; each call returns a new list.
    for( int i = 0; i < advancedPropertiesTableModel.getRowCount( ); i++ )
      properties.add( (DFDLProcessorProperty) advancedPropertiesTableModel.getValueAt( i, PROPERTY_COL ) );
    return( properties );
  }

  private DFDLProcessorProperty getSelectedProperty( )
  {
    // Only reached from Edit, which is enabled only while a row is selected, so the selected row
    // is not -1 here.
    return( getDFDLPropertyAtRow( advancedPropertiesTable.getSelectedRow( ) ) );
  }

  private void openPropertyDialog( final DFDLProcessorProperty property )
  {
    final DFDLProcessorAdvancedPropertiesDialog dialog = new DFDLProcessorAdvancedPropertiesDialog( property );
    // The listener is added before setVisible because the dialog is modal: setVisible blocks until
    // the dialog closes, and a listener added afterwards would miss that close.
    dialog.addWindowListener( new AdvancedPropertiesClosedListener( this, dialog, property ) );
    dialog.pack( );
    dialog.setLocationRelativeTo( this );
    dialog.setVisible( true );
  }

  private void removeSelectedRow( )
  {
    advancedPropertiesTableModel.removeRow( advancedPropertiesTable.convertRowIndexToModel( advancedPropertiesTable.getSelectedRow( ) ) );
  }

  private void enableButtons( )
  {
    final boolean selected = advancedPropertiesTable.getSelectedRow( ) > -1;
    editButton.setEnabled( selected );
    removeButton.setEnabled( selected );
  }

  /**
   * A cell of a {@link GridLayoutManager} form: it grows in the directions that it fills.
   */
  static GridConstraints cell( final int row, final int column, final int fill )
  {
    final int grow = GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW;
    final boolean horizontal = fill == GridConstraints.FILL_HORIZONTAL || fill == GridConstraints.FILL_BOTH;
    final boolean vertical = fill == GridConstraints.FILL_VERTICAL || fill == GridConstraints.FILL_BOTH;
    // A filled direction may shrink and grow and asks for spare space, while an unfilled one stays
    // fixed. For example, FILL_HORIZONTAL gives a growing horizontal policy and a fixed vertical
    // one, and FILL_NONE fixes both; every cell spans one row and one column and is anchored west.
    return( new GridConstraints( row, column, 1, 1, GridConstraints.ANCHOR_WEST, fill,
      horizontal ? grow : GridConstraints.SIZEPOLICY_FIXED, vertical ? grow : GridConstraints.SIZEPOLICY_FIXED, null, null, null ) );
  }

  /**
   * Lays out labelled fields one a row, then the component below them and the OK and Cancel buttons at the bottom.
   */
  static JPanel form( final Component[][] rows, final Component below, final JButton ok, final JButton cancel )
  {
    // Each entry of rows must hold a label at index 0 and its field at index 1; the grid has one
    // row per entry.
    final JPanel fields = new JPanel( new GridLayoutManager( rows.length, 2, new Insets( 0, 0, 0, 0 ), -1, -1 ) );
    for( int i = 0; i < rows.length; i++ )
    {
      fields.add( rows[i][0], cell( i, 0, GridConstraints.FILL_NONE ) );
      fields.add( rows[i][1], cell( i, 1, GridConstraints.FILL_HORIZONTAL ) );
    }
    final JPanel buttons = new JPanel( new GridLayoutManager( 1, 3, new Insets( 0, 0, 0, 0 ), -1, -1 ) );
    buttons.add( new Spacer( ), cell( 0, 0, GridConstraints.FILL_HORIZONTAL ) );
    buttons.add( ok, cell( 0, 1, GridConstraints.FILL_NONE ) );
    buttons.add( cancel, cell( 0, 2, GridConstraints.FILL_NONE ) );
    final JPanel contentPane = new JPanel( new GridLayoutManager( 3, 1, new Insets( 10, 10, 10, 10 ), -1, -1 ) );
    contentPane.add( fields, cell( 0, 0, GridConstraints.FILL_HORIZONTAL ) );
    // Without a component below, a spacer takes the middle row so the buttons still sit at the
    // bottom.
    contentPane.add( below == null ? new Spacer( ) : below, cell( 1, 0, GridConstraints.FILL_BOTH ) );
    contentPane.add( buttons, cell( 2, 0, GridConstraints.FILL_HORIZONTAL ) );
    return( contentPane );
  }
}
