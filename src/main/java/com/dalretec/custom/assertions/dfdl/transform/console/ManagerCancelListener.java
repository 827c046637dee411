/*
 * Turns a close of the manager dialog from its window frame into a call to its onCancel, so
 * closing counts as cancelling.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ManagerCancelListener extends WindowAdapter
{

  ManagerCancelListener(final DFDLProcessorManagerDialog dialog )
  {
    this.dialog = dialog;
  }

  @Override
  public void windowClosing( WindowEvent e )
  {
    dialog.onCancel( );
  }

  final DFDLProcessorManagerDialog dialog;
}
