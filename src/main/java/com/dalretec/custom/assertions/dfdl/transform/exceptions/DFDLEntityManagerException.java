package com.dalretec.custom.assertions.dfdl.transform.exceptions;

/**
 * A runtime exception for problems in the DFDL entity manager.
 */
public class DFDLEntityManagerException extends DFDLRuntimeException
{
  static final long serialVersionUID = 7245196473622075850L;



  public DFDLEntityManagerException( final String message, final Throwable cause )
  {
    super( message, cause );
  }

  public DFDLEntityManagerException( final Throwable cause )
  {
    super( cause );
  }

}
