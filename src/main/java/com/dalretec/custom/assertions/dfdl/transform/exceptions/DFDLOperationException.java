package com.dalretec.custom.assertions.dfdl.transform.exceptions;

/**
 * Occurs from a DFDL operation (e.g. parse or unparse) and describes an error with the input.
 *
 */
public class DFDLOperationException extends DFDLProcessorException
{
  static final long serialVersionUID = 2785697824391053667L;

  public DFDLOperationException( String message )
  {
    this( message, "" );
  }


  /**
   * @param message general error message
   * @param diagnostics details from the error
   */
  public DFDLOperationException( String message, String diagnostics )
  {
    super( message, diagnostics );
  }


}
