/*
 * Routes the window-closing event of the properties dialog to its onCancel, so dismissing the
 * window is handled as a cancel.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PropertiesCancelListener extends WindowAdapter
{

  PropertiesCancelListener(final DFDLProcessorPropertiesDialog dialog )
  {
    this.dialog = dialog;
  }

  @Override
  public void windowClosing( WindowEvent e )
  {
    dialog.onCancel( );
  }

  final DFDLProcessorPropertiesDialog dialog;
}
