package com.zendanix.jsapi;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditor;
import java.io.Serializable;

/**
 * The LineIaTaEditor class is a gui customizer for use by builders
 * using the SABRE API in a composite component.
 *
 * This editor provides a textbox for editting LineIaTa values as hex strings.
 */
public class LineIaTaEditor extends TextField implements Serializable, PropertyEditor
{
  static final long serialVersionUID = -4836426226109290507L;

  protected PropertyChangeSupport changes = new PropertyChangeSupport( this );
  protected int address;


  /**
   * Builds an editor. The default value is null, which is address 0.
   */
  public LineIaTaEditor()
  {
    // Seven columns give room for a six-digit hex value.
    super( 7 );

    // Text events are enabled here so processTextEvent runs without a registered TextListener.
    enableEvents( AWTEvent.TEXT_EVENT_MASK );
  }


  /**
   * Builds an editor with the specified value.
   */
  public LineIaTaEditor( Object obj )
  {
    this();

    setValue( obj );
  }


  /** Adds a simple listener to this editor. */
  public void addPropertyChangeListener( PropertyChangeListener listener )
  {
    changes.addPropertyChangeListener( listener );
  }


  /** There should be no text version. Use #isPaintable() to determine if
   * getCustomEditor() applies, #getTags() to determine if a popup menu
   * style approach should be used, and #getCustomEditor() to use a gui
   * editor like a text box or dialog. */
  public String getAsText()
  {
    return null;
  }


  /** Returns the component that should be displayed when editing in order
   * to change the property value. */
  public Component getCustomEditor()
  {
    return this;
  }


  /** Since this object is not an actual instance of LineIaTa, the value must be reconstructed. */
  public String getJavaInitializationString()
  {
    String rval = "null";

    // Address 0 stands for null, so a LineIaTa of value 0 comes back as null.
    if ( address != 0 )
    {
      // Masked to 24 bits. For example, 0x0012AB gives new LineIaTa("12AB").
      rval = "new LineIaTa(\"" + Integer.toHexString( address & 0x00FFFFFF ).toUpperCase() + "\")";
    }

    return rval;
  }


  /** There should be no text version. Use #isPaintable() to determine if
   * getCustomEditor() applies, #getTags() to determine if a popup menu
   * style approach should be used, and #getCustomEditor() to use a gui
   * editor like a text box or dialog.  */
  public String[] getTags()
  {
    return null;
  }


  /** Returns the current edited value. */
  public Object getValue()
  {
    LineIaTa rval = null;

    if ( address != 0 )
    {
      // Also maps 0 to null, matching getJavaInitializationString.
      rval = new LineIaTa( address & 0x00FFFFFF );
    }

    return rval;
  }


  /** Tells parent display that this editor always paints its own value. */
  public boolean isPaintable()
  {
    return true;
  }


  /** Paints a representation of the value into a given area of screen
   * real estate.  */
  public void paintValue( Graphics gfx, Rectangle box )
  {
    Shape clip = gfx.getClip();

    gfx.clipRect( box.x, box.y, box.width, box.height );
    // Paints through the clipped context. The old clip is restored afterwards so the caller's
    // later drawing is not confined to box.
    update( gfx );
    gfx.setClip( clip );
  }


  /**
   * The imbedded text field sends an event every time the text changes. When
   * this occurs the numeric value is validated and updates the property change
   * listeners. An invalid value resets the field to the hex representation of
   * the last valid value and beeps.
   */
  public void processTextEvent( TextEvent te )
  {
    if ( te.getID() == TextEvent.TEXT_VALUE_CHANGED )
    {
      int value       = -1;
      boolean isError = false;

      try
      {
        // If parsing fails, value stays -1 and is treated as invalid below. Empty text is the
        // exception and means 0.
        value = Integer.parseInt( getText(), 16 );
      }
      catch( NumberFormatException nfe )
      {
        if ( getText().length() == 0 )
        {
          value = 0;
        }
      }

      // Valid range is 0 to 0xFFFFFF. A parsed negative such as "-5" is rejected here too.
      if (( value < 0 ) || ( value >= 0x01000000 ))
      {
        value   = address;
        isError = true;
      }
      else
      {
        if ( value != address )
        {
          // Listeners are told only when the value actually changes.
          address = value;

          // Old and new values are passed as null, so listeners must call getValue to read the
          // result.
          changes.firePropertyChange( null, null, null );
        }
      }

      if ( isError )
      {
        // Shows the last valid address again, without leading zeros.
        setText( Integer.toHexString( value ).toUpperCase() );

        getToolkit().beep();
      }
    }

    super.processTextEvent( te );
  }


  /** Removes a simple listener to this editor. */
  public void removePropertyChangeListener( PropertyChangeListener listener )
  {
    changes.removePropertyChangeListener( listener );
  }


  /** There should be no text version. Use #isPaintable() to determine if
   * getCustomEditor() applies, #getTags() to determine if a popup menu
   * style approach should be used, and #getCustomEditor() to use a gui
   * editor like a text box or dialog.  */
  public void setAsText( String text ) throws IllegalArgumentException
  {
  }


  /** Sets the address to the specified editted value. */
  public void setValue( Object value )
  {
    if ( value != null && (value instanceof LineIaTa) )
    {
      LineIaTa lineIaTa = (LineIaTa) value;
  
      // The raw value is kept unmasked. getValue and getJavaInitializationString mask it later.
      address = lineIaTa.getValue();
    }
    else
    {
      address = 0;
    }

    // Shown without leading zeros. For example, 0x000012 displays as "12".
    setText( Integer.toHexString( address ).toUpperCase() );
  }


  /** Tells parent display that the customer is displayed inside the current component,
   * not in a separate window. */
  public boolean supportsCustomEditor()
  {
    return true;
  }


}  // end of LineIaTaEditor.
