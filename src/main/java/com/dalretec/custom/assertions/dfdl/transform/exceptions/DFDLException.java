/*
 * Abstract checked base for the DFDL exceptions, passing a message, and optionally a cause,
 * straight to Exception.
 */
package com.dalretec.custom.assertions.dfdl.transform.exceptions;

public abstract class DFDLException extends Exception
{
  static final long serialVersionUID = -2491140030350479020L;


  public DFDLException( final String message )
  {
    super( message );
  }


  public DFDLException( final String message, final Throwable cause )
  {
    super( message, cause );
  }

}
