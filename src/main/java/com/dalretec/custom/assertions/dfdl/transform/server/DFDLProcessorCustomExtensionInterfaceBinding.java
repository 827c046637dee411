/*
 * Registers the DFDL custom extension with the host by binding the DFDLProcessorCustomExtension
 * interface to an implementation built from the service finder that the base binding supplies.
 */
package com.dalretec.custom.assertions.dfdl.transform.server;

import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorCustomExtension;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorCustomExtensionImpl;
import com.dalretec.policy.assertion.ext.cei.CustomExtensionInterfaceBinding;

public class DFDLProcessorCustomExtensionInterfaceBinding extends CustomExtensionInterfaceBinding<DFDLProcessorCustomExtension>
{

  public DFDLProcessorCustomExtensionInterfaceBinding() {
    super(DFDLProcessorCustomExtension.class, new DFDLProcessorCustomExtensionImpl(getServiceFinder()));
  }

}
