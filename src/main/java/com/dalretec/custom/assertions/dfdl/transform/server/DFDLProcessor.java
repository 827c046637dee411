package com.dalretec.custom.assertions.dfdl.transform.server;

import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLOperationException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.util.List;

import org.apache.daffodil.japi.DataProcessor;
import org.apache.daffodil.japi.Diagnostic;
import org.apache.daffodil.japi.WithDiagnostics;
import org.apache.daffodil.japi.infoset.InfosetInputter;
import org.apache.daffodil.japi.infoset.InfosetOutputter;
import org.apache.daffodil.japi.infoset.JsonInfosetInputter;
import org.apache.daffodil.japi.infoset.JsonInfosetOutputter;
import org.apache.daffodil.japi.infoset.W3CDOMInfosetInputter;
import org.apache.daffodil.japi.infoset.W3CDOMInfosetOutputter;
import org.apache.daffodil.japi.infoset.XMLTextInfosetInputter;
import org.apache.daffodil.japi.infoset.XMLTextInfosetOutputter;
import org.apache.daffodil.japi.io.InputSourceDataInputStream;
import org.w3c.dom.Document;

/**
 * Provides DFDL parsing and unparsing operations.
 */
public class DFDLProcessor
{
  public static final int XML_INFOSET = 1;
  public static final int JSON_INFOSET = 2;
  /**
   * Initialize a new Processor with the configured settings
   */
  public DFDLProcessor( final DataProcessor processor )
  {
    this.processor = processor;
  }


  /**
   * Parse the byte stream and return output in a W3C XML DOM document
   *
   * @param is the InputStream of bytes of data to parse
   * @return the W3C Document
   * @throws DFDLOperationException
   */
  public Document parseToXmlInfoset( InputStream is ) throws DFDLOperationException
  {
    final W3CDOMInfosetOutputter outputter = new W3CDOMInfosetOutputter( );
    throwIfError( processor.parse( new InputSourceDataInputStream( is ), outputter ) );
    return( outputter.getResult( ) );
  }


  /**
   * Parses the source data to the configured format.
   * @param sourceInputStream The source InputStream to parse.
   * @param resultOutputStream the OutputStream of the results of the data parse.
   * @param infosetFormat The infoset format to write the result in.
   * @throws DFDLOperationException
   */
  public void parse( InputStream sourceInputStream, OutputStream resultOutputStream, int infosetFormat ) throws DFDLOperationException
  {
    throwIfError( processor.parse( new InputSourceDataInputStream( sourceInputStream ),
      ( infosetFormat == JSON_INFOSET ? new JsonInfosetOutputter( resultOutputStream, false)  : new XMLTextInfosetOutputter( resultOutputStream, false) )
    ) );
  }


  /**
   * Converts / unparses the provided InputStream and writes the output to the provided OutputStream
   * @param sourceInputStream           InputStream of the input data to be unparsed.
   * @param infosetFormat               Used to determine the format of the sourceInfosetStream; should be either
   *                                    JSON_INFOSET or XML_INFOSET
   * @param resultOutputStream          OutputStream to write the result of the conversion to
   * @throws DFDLOperationException
   */
  public void unparse( InputStream sourceInputStream, int infosetFormat, OutputStream resultOutputStream ) throws DFDLOperationException
  {
    throwIfError( processor.unparse( infosetFormat == JSON_INFOSET ? new JsonInfosetInputter( sourceInputStream ) : new XMLTextInfosetInputter( sourceInputStream ),
      Channels.newChannel ( resultOutputStream )
    ) );

  }


  /**
   * Unparse the W3C Document to bytes and write to the OutputStream
   *
   * @param doc W3C input doc
   * @param os  OutputStream to write to
   * @throws DFDLOperationException
   */
  public void unparseFromXmlInfoset( Document doc, OutputStream os ) throws DFDLOperationException
  {
    throwIfError( processor.unparse( new W3CDOMInfosetInputter( doc ), Channels.newChannel( os ) ) );
  }

  private void throwIfError( WithDiagnostics result ) throws DFDLOperationException
  {
    if( result.isError( ))
    {
      throw new DFDLOperationException(
        errorPrefix + result.getClass( ).getSimpleName( ),
        getDiagnosedMessage( result.getDiagnostics( ) )
      );
    }
  }


  /**
   * Get first diagnosed message from the provided list of Diagnostic messages.
   *
   * @param messages List&lt;Diagnostic&gt; of diagnostics from a DFDL operation
   * @return the message from the first diagnostic message in the list,
   * or empty string if list was empty
   */
  public static String getDiagnosedMessage( final List<Diagnostic> messages )
  {
    if( messages.isEmpty( ) )
      return( "" );

    return( messages.get( 0 ).getSomeMessage( ) );
  }



  private final DataProcessor processor;

  private static final String errorPrefix = unscramble(toScrambledChars( "" )) ;

  private static char[] toScrambledChars(String s)
  {
    final char[] chars = s.toCharArray( );
    if (chars.length == 1)
    {
      chars[0] ^= ( 0x1a );
    }
    return( chars );
  }

  // Decodes a string obfuscated with a repeating five-value XOR key
  private static String unscramble( char[] chars )
  {
    for( int i = 0; i < chars.length; i++ )
    {
      int key;
      switch( i % 5 )
      {
        case 0: key = 32; break;
        case 1: key = 74; break;
        case 2: key = 12; break;
        case 3: key = 39; break;
        default: key = 26; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return( new String( chars ).intern( ) );
  }
}
