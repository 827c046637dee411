package com.dalretec.custom.assertions.dfdl.transform.exceptions;

/**
 * This exception is thrown when a DFDL Processor is unable to be initialized. 
 */
public class DFDLInitializationException extends DFDLProcessorException
{
  static final long serialVersionUID = -6426870442033805096L;


  public DFDLInitializationException( final String message, final Throwable cause )
  {
    super( message, cause );
  }

  public DFDLInitializationException( final String message, final String diagnostics )
  {
    super( message, diagnostics );
  }

}
