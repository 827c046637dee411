/*
 * Unchecked base for DFDL errors, built from a message, a cause or both; toString returns only the
 * message, dropping the class name that Throwable adds.
 */
package com.dalretec.custom.assertions.dfdl.transform.exceptions;

public class DFDLRuntimeException extends RuntimeException
{
  static final long serialVersionUID = 6129207652684517522L;

  public DFDLRuntimeException( final String message, final Throwable cause )
  {
    super( message, cause );
  }

  public DFDLRuntimeException( final String message )
  {
    super( message );
  }

  public DFDLRuntimeException( final Throwable cause )
  {
    super( cause );
  }

  @Override
  public String toString() { return getMessage(); }
}
