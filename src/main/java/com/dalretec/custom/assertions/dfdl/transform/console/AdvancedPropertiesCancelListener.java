/*
 * Treats closing the advanced-properties dialog from its window frame as a cancel by calling the
 * dialog's onCancel from windowClosing.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AdvancedPropertiesCancelListener extends WindowAdapter
{

  AdvancedPropertiesCancelListener( final DFDLProcessorAdvancedPropertiesDialog dialog )
  {
    this.dialog = dialog;
  }

  @Override
  public void windowClosing( WindowEvent e )
  {
    dialog.onCancel( );
  }

  final DFDLProcessorAdvancedPropertiesDialog dialog;
}
