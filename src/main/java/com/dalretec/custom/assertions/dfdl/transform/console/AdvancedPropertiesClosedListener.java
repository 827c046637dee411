/*
 * Merges the result of the advanced-properties dialog into the panel's table once the dialog has
 * closed. When the dialog was confirmed, it removes every row equal to the property being edited
 * or sharing the new data's unique name, then adds the new data as one row. An edit or rename
 * therefore leaves no duplicate of that unique name. A cancelled dialog changes nothing.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorProperty;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AdvancedPropertiesClosedListener extends WindowAdapter
{
  AdvancedPropertiesClosedListener( AdvancedPropertiesPanel panel, DFDLProcessorAdvancedPropertiesDialog dialog, DFDLProcessorProperty processorProperty )
  {
    this.panel = panel;
    this.dialog = dialog;
    this.processorProperty = processorProperty;
  }

  @Override
  public void windowClosed( WindowEvent e )
  {
    if( dialog.isConfirmed( ) )
    {
      DFDLProcessorProperty dfdlProcessorPropertyData = dialog.getData( );

      // The index only advances when no row was removed, so the row that moved up is checked too
      for( int i = 0; i < panel.advancedPropertiesTable.getRowCount( ); )
      {
        DFDLProcessorProperty tableRowDFDLProcessorProperty = panel.getDFDLPropertyAtRow( i );

        if( tableRowDFDLProcessorProperty.equals( processorProperty ) || dfdlProcessorPropertyData.getUniqueName( ).equals( tableRowDFDLProcessorProperty.getUniqueName( ) )  )
          panel.advancedPropertiesTableModel.removeRow( panel.advancedPropertiesTable.convertRowIndexToModel( i ) );
        else
          i++;
      }

      panel.addRowToAdvancedProperty( dfdlProcessorPropertyData );
    }
  }

  final DFDLProcessorAdvancedPropertiesDialog dialog;
  final DFDLProcessorProperty processorProperty;
  final AdvancedPropertiesPanel panel;
}
