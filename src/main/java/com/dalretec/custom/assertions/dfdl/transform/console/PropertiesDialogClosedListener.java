/*
 * Once the properties dialog has closed, this listener detaches itself and closes that dialog. It
 * then asks the manager dialog to rebuild its list, but only if the edit was confirmed.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PropertiesDialogClosedListener extends WindowAdapter
{
  PropertiesDialogClosedListener( DFDLProcessorManagerDialog managerDialog, DFDLProcessorPropertiesDialog propertiesDialog )
  {
    this.managerDialog = managerDialog;
    this.propertiesDialog = propertiesDialog;
  }

  @Override
  public void windowClosed( WindowEvent e )
  {
    // Detached first so no later window event from this dialog reaches this listener.
    propertiesDialog.removeWindowListener( this );
    propertiesDialog.close( );

    if( propertiesDialog.isConfirmed( ) )
    {
      managerDialog.doList( );
    }
  }

  final DFDLProcessorPropertiesDialog propertiesDialog;
  final DFDLProcessorManagerDialog managerDialog;
}
