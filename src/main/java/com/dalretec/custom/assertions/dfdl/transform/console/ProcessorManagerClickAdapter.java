/*
 * Calls the manager dialog's doEdit on a double click; single and triple clicks are ignored.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ProcessorManagerClickAdapter extends MouseAdapter
{

  ProcessorManagerClickAdapter( final DFDLProcessorManagerDialog dialog )
  {
    this.dialog = dialog;
  }

  @Override
  public void mouseClicked( MouseEvent e )
  {
    if( e.getClickCount( ) == 2 )
      dialog.doEdit( );
  }

  final DFDLProcessorManagerDialog dialog;
}
