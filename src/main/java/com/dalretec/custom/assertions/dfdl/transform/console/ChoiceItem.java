/*
 * Pairs a stored value with a display label for a choice list; Swing list renderers show toString
 * by default, so users see the label while code reads getValue.
 */
package com.dalretec.custom.assertions.dfdl.transform.console;

class ChoiceItem
{
  private final String value;
  private final String label;
  private final boolean enabled;

  ChoiceItem( final String value, final String label, final boolean enabled )
  {
    this.value = value;
    this.label = label;
    this.enabled = enabled;
  }


  String getValue( )
  {
    return( value );
  }


  @Override
  public String toString( )
  {
    return( label );
  }
}
