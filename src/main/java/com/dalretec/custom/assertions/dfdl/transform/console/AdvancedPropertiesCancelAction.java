/*
 * Forwards an action event, such as a button press, to the advanced-properties dialog's onCancel,
 * the same call its window-closing listener makes.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdvancedPropertiesCancelAction implements ActionListener
{
  AdvancedPropertiesCancelAction( DFDLProcessorAdvancedPropertiesDialog dialog )
  {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed( ActionEvent e )
  {
    dialog.onCancel( );
  }

  final DFDLProcessorAdvancedPropertiesDialog dialog;
}
