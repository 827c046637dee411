/*
 * Checked exception whose message can carry diagnostic details after the main text. The
 * two-argument constructor appends the details behind a separator, getLocalizedMessage may return
 * only the part before a marker, and toString returns the full message without the class name.
 */
package com.dalretec.custom.assertions.dfdl.transform.exceptions;

import org.apache.commons.lang3.StringUtils;

/**
 * Checked exception related to DFDL Processor Exceptions. 
 */
public class DFDLProcessorException extends DFDLException {
  private static final String DIAGNOSTIC_SEPARATOR = unscramble(toScrambledChars( "" ));
  static final long serialVersionUID = -412937838511610183L;

  private static final String[] strings = {
      unscramble(toScrambledChars( "" )),
      unscramble(toScrambledChars( "" )),
      unscramble(toScrambledChars( "" )) };

    public DFDLProcessorException(String message, Throwable cause) {
    super( message, cause );
  }

  public DFDLProcessorException( final String message, final String diagnostics )
  {
    // Null or empty diagnostics leave the message alone; otherwise strings[0] is placed between
    // the message and the details.
    super(StringUtils.isEmpty(diagnostics) ? message : message + strings[0] + diagnostics);
  }

  @Override
  public String getLocalizedMessage() { return StringUtils.contains(getMessage(), strings[2]) ? StringUtils.splitByWholeSeparator(getMessage(), strings[1],2)[0] : getMessage();  }

  @Override
  public String toString() { return getMessage(); }

  private static char[] toScrambledChars( String s )
  {
    final char[] chars = s.toCharArray( );
    if( chars.length == 1 )
    {
      chars[0] ^= ( 0x65 );
    }
    return( chars );
  }

  // Decodes a string obfuscated with a repeating five-value XOR key
  private static String unscramble( char[] chars )
  {
    for( int i = 0; i < chars.length; i++ )
    {
      int key;
      // The key depends on position modulo 5; index 7 gives 7 % 5 = 2, so key 1.
      switch( i % 5 )
      {
        case 0: key = 38; break;
        case 1: key = 21; break;
        case 2: key = 1; break;
        case 3: key = 50; break;
        default: key = 101; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return( new String( chars ).intern( ) );
  }
}
