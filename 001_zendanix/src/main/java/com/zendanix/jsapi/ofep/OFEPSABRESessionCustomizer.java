package com.zendanix.jsapi.ofep;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.LineIaTaEditor;
import com.zendanix.jsapi.beans.SABRESession;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Properties;

/**
 * This is the Customizer used to set OFEPSABRESession-specific properties.
 * <P>
 * The URL should be given in the form "sabre:ofep://host:port"; if the
 * "sabre:ofep://" prefix is omitted, it is added.
 * <P>
 * The Customizer is interactive and provides a panel for entering the
 * URL, fallback URL, and Line IATA or SABRE Class.  For printer devices
 * the labels refer to remote host and peripheral addresses, and the
 * SABRE Class row is not shown.
 */
public class OFEPSABRESessionCustomizer extends Panel
                                                 implements Serializable, Customizer
{
  // Property fields
  protected SABRESession    session;

  protected TextField           urlField, fallbackUrlField;
  protected LineIaTaEditor  lineIaTaField;
  protected TextField           sabreClassField;
  protected CheckboxGroup   cbGroup;
  protected Checkbox        lineIaTaCB, sabreClassCB;

  /**
   *  Field used by the adapters to keep track of which field has been changed.
   *  (Transient to avoid serialization.)
   */

  protected transient TextField changedField;

  /**
   * Event adapters must be serializable (or marked transient).
   */
  private transient TextFieldAdapter textFieldAdapter = new TextFieldAdapter();
  /**
   * This is a static nested class, so it reaches the panel only through the reference passed in.
   */
  private transient TextFocusAdapter textFocusAdapter = new TextFocusAdapter(this);
  private transient ItemAdapter itemAdapter = new ItemAdapter();
  /**
   * Set only in the constructor, from the devicetype property.
   */
  private transient boolean isPrinter = false;

  class ItemAdapter implements ItemListener
  {
    /**
     * Processes changes to the CheckboxGroup, which selects Line IATA
     * or Sabre class.
     */
    public void itemStateChanged(ItemEvent evt)
    {
      // A CheckboxGroup also sends a DESELECTED event for the box it clears. Only the SELECTED
      // event is acted on, so each switch runs once.
      if (evt.getStateChange() == ItemEvent.SELECTED)
      {
        if (evt.getSource() == lineIaTaCB)
          setByLineIaTa();
        else if (evt.getSource() == sabreClassCB)
          setBySABREClass();
      }
    }
  }

  class LineIaTaAdapter implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      // Unlike the text fields, the Line/IA/TA value goes to the session on every change, without
      // waiting for focus loss.
      if (evt.getSource() == lineIaTaField && session != null)
        session.setLineIaTa((com.zendanix.jsapi.LineIaTa)lineIaTaField.getValue());
    }
  }

  /**
   * The main listener for the TextFields.
   */
  class TextFieldAdapter implements TextListener
  {
    /**
     * The user is changing the data in the TextField.  The changed field is
     * remembered, and the corresponding property is updated only when the
     * same field loses focus.
     */
    public void textValueChanged(TextEvent evt)
    {
      // Only the most recently edited field is remembered. focusLost commits it and then clears
      // it.
      changedField = (TextField)evt.getSource();
    }
  }

  /**
   * The helper class for processing focus changes.
   */
  static class TextFocusAdapter extends FocusAdapter
  {
    private final OFEPSABRESessionCustomizer customizer;

    TextFocusAdapter(OFEPSABRESessionCustomizer customizer)
    {
      super();
      this.customizer = customizer;
    }
    
    public void focusLost(FocusEvent evt)
    {
      // The session is updated only when the field losing focus is the one that was edited.
      // changedField is cleared on every focus loss either way.
      if (evt.getSource() == customizer.changedField && customizer.session != null)
      {
        // Update the changed property and the driver name
        if (customizer.changedField == customizer.fallbackUrlField)
        {
          // The prefix test and the value passed to the session both use the trimmed text.
          if(customizer.fallbackUrlField.getText().trim().startsWith("sabre:ofep://"))
            customizer.session.setFallbackURL(customizer.fallbackUrlField.getText().trim());
          else
            customizer.session.setFallbackURL("sabre:ofep://"+customizer.fallbackUrlField.getText().trim());
          
        }
        else if (customizer.changedField == customizer.urlField)
        {
          if(customizer.urlField.getText().trim().startsWith("sabre:ofep://"))
            customizer.session.setURL(customizer.urlField.getText().trim());
          else
            customizer.session.setURL("sabre:ofep://"+customizer.urlField.getText().trim());
        }
        else if (customizer.changedField == customizer.sabreClassField)
          customizer.session.setSABREClass(customizer.sabreClassField.getText());
        // The driver name is set again after every committed change, so it stays set even if the
        // session started with another driver.
        customizer.session.setDriver("com.zendanix.jsapi.ofep.OFEPDriver");
       }
      customizer.changedField = null;
    }

    /**
     * Reloads the fields from the session, as setObject() does, so a field shows the session's
     * value (with the added prefix, or as changed elsewhere) when it gains focus.
     */
    public void focusGained(FocusEvent evt)
    {
      if(customizer.session != null)
      {
        customizer.urlField.setText(customizer.session.getURL());
        customizer.fallbackUrlField.setText(customizer.session.getFallbackURL());
        // An empty SABRE class puts the panel in Line/IA/TA mode, except when the SABRE class field
        // itself gains focus (its radio was just chosen). getSABREClass() must not return null here.
        if (customizer.session.getSABREClass().equals("") && evt.getSource() != customizer.sabreClassField)
          customizer.setByLineIaTa();
        else
          customizer.setBySABREClass();
       }
    }
  }

  /**
   * The basic constructor for the Customizer.
   */
  public OFEPSABRESessionCustomizer(Properties cfg)
  {
    super(new GridBagLayout());
    // Printer mode needs a non-null cfg whose devicetype is "PRINTER", in any letter case.
    if(cfg != null)
   	{
      System.out.println("OFEP This is a printer device");
      if ("PRINTER".equalsIgnoreCase(cfg.getProperty("devicetype")))
	     isPrinter = true;
	}
	       
    GridBagLayout layout = (GridBagLayout)getLayout();
    Label label;
    if (isPrinter)
      label = new Label(OFEPDriver.resource.getString("REMOTE_HOST_ADDR1"), Label.CENTER);
    else
      label = new Label(OFEPDriver.resource.getString("URL"), Label.CENTER);

    GridBagConstraints lbl1Cnstr = new GridBagConstraints();
    lbl1Cnstr.anchor = GridBagConstraints.EAST;
    lbl1Cnstr.weightx = 1.0;
    lbl1Cnstr.weighty = 1.0;
    layout.setConstraints(label, lbl1Cnstr);
    add(label);

    if (urlField == null)
      urlField = new TextField(30);
    GridBagConstraints urlCnstr = new GridBagConstraints();
    // REMAINDER ends the row, so each label and its field form one row.
    urlCnstr.gridwidth = GridBagConstraints.REMAINDER;
    urlCnstr.anchor = GridBagConstraints.WEST;
    urlCnstr.weightx = 1.0;
    urlCnstr.weighty = 1.0;
    layout.setConstraints(urlField, urlCnstr);
    add(urlField);
    urlField.addTextListener(textFieldAdapter);
    urlField.addFocusListener(textFocusAdapter);

    if (isPrinter)
      label = new Label(OFEPDriver.resource.getString("REMOTE_HOST_ADDR2"), Label.CENTER);
    else
      label = new Label(OFEPDriver.resource.getString("FALLBACKURL"), Label.CENTER);
    GridBagConstraints lbl3Cnstr = new GridBagConstraints();
    lbl3Cnstr.anchor = GridBagConstraints.EAST;
    lbl3Cnstr.weightx = 1.0;
    lbl3Cnstr.weighty = 1.0;
    layout.setConstraints(label, lbl3Cnstr);
    add(label);

    if (fallbackUrlField == null)
      fallbackUrlField = new TextField(30);
    GridBagConstraints fallbackUrlCnstr = new GridBagConstraints();
    fallbackUrlCnstr.gridwidth = GridBagConstraints.REMAINDER;
    fallbackUrlCnstr.anchor = GridBagConstraints.WEST;
    fallbackUrlCnstr.weightx = 1.0;
    fallbackUrlCnstr.weighty = 1.0;
    layout.setConstraints(fallbackUrlField, fallbackUrlCnstr);
    add(fallbackUrlField);
    fallbackUrlField.addTextListener(textFieldAdapter);
    fallbackUrlField.addFocusListener(textFocusAdapter);
    
// Lay out row

    cbGroup = new CheckboxGroup();
    Panel lineIaTaPanel = new Panel();
    GridBagLayout lineIaTaLayout = new GridBagLayout();
    lineIaTaPanel.setLayout(lineIaTaLayout);
    GridBagConstraints lineIaTaPanelCnstr = new GridBagConstraints();
    // gridx 1 places the radio panels in the column under the text fields.
    lineIaTaPanelCnstr.gridx = 1;
    lineIaTaPanelCnstr.gridwidth = GridBagConstraints.REMAINDER;
    lineIaTaPanelCnstr.fill = GridBagConstraints.BOTH;
    lineIaTaPanelCnstr.weightx = 1.0;
    lineIaTaPanelCnstr.weighty = 1.0;
    layout.setConstraints(lineIaTaPanel, lineIaTaPanelCnstr);
    add(lineIaTaPanel);

   // Line/IA/TA starts selected, so the SABRE class field below starts disabled.
   if(isPrinter)
      lineIaTaCB = new Checkbox(OFEPDriver.resource.getString("PERIPHERAL_ADDR"), cbGroup, true);
    else
      lineIaTaCB = new Checkbox(OFEPDriver.resource.getString("LNIATA"), cbGroup, true);
    GridBagConstraints lineIaTaCBCnstr = new GridBagConstraints();
    lineIaTaLayout.setConstraints(lineIaTaCB, lineIaTaCBCnstr);
    lineIaTaPanel.add(lineIaTaCB);
    lineIaTaCB.addItemListener(itemAdapter);
  
    if (lineIaTaField == null)
      lineIaTaField = new LineIaTaEditor();
    GridBagConstraints lineIaTaFieldCnstr = new GridBagConstraints();
    lineIaTaFieldCnstr.anchor = GridBagConstraints.WEST;
    lineIaTaFieldCnstr.weightx = 1.0;
    lineIaTaLayout.setConstraints(lineIaTaField, lineIaTaFieldCnstr);
    lineIaTaPanel.add(lineIaTaField);
    lineIaTaField.setEnabled(true);
    lineIaTaField.addPropertyChangeListener(new LineIaTaAdapter());

    Panel sabreClassPanel = new Panel();
    GridBagLayout sabreClassLayout = new GridBagLayout();
    sabreClassPanel.setLayout(sabreClassLayout);
    GridBagConstraints sabreClassPanelCnstr = new GridBagConstraints();
    sabreClassPanelCnstr.gridx = 1;
    sabreClassPanelCnstr.gridwidth = GridBagConstraints.REMAINDER;
    sabreClassPanelCnstr.fill = GridBagConstraints.BOTH;
    sabreClassPanelCnstr.weightx = 1.0;
    sabreClassPanelCnstr.weighty = 1.0;
    layout.setConstraints(sabreClassPanel, sabreClassPanelCnstr);
    // For printers the SABRE class row is built but not shown. Its components still exist, so
    // setByLineIaTa() and setBySABREClass() can use them.
    if(!isPrinter)
    	add(sabreClassPanel);

    sabreClassCB = new Checkbox(OFEPDriver.resource.getString("SABRECLASS"), cbGroup, false);
    GridBagConstraints sabreClassCBCnstr = new GridBagConstraints();
    sabreClassLayout.setConstraints(sabreClassCB, sabreClassCBCnstr);
    sabreClassPanel.add(sabreClassCB);
    sabreClassCB.addItemListener(itemAdapter);
  
    if (sabreClassField == null)
      sabreClassField = new TextField(14);
    GridBagConstraints sabreClassFieldCnstr = new GridBagConstraints();
    sabreClassFieldCnstr.anchor = GridBagConstraints.WEST;
    sabreClassFieldCnstr.weightx = 1.0;
    sabreClassLayout.setConstraints(sabreClassField, sabreClassFieldCnstr);
    sabreClassPanel.add(sabreClassField);
    sabreClassField.setEnabled(false);
    sabreClassField.addTextListener(textFieldAdapter);
    sabreClassField.addFocusListener(textFocusAdapter);
  }

  /**
   * The basic constructor for the Customizer.
   */
  public OFEPSABRESessionCustomizer()
  {
     this(null);
  }

  /**
   * Registers a property change listener on the session, if one is set.
   * Once registered, the listener will receive a PropertyChangeEvent
   * whenever a session property changes.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    // With no session yet, the listener is dropped, not kept for later. Call this after
    // setObject().
    if(session != null)
      session.addPropertyChangeListener(listener);
  }

  /**
   * Returns the maximum size, which is the preferred size.
   */
  public Dimension getMaximumSize()
  {
    // Minimum, preferred and maximum sizes are all the same fixed size, so layouts do not stretch
    // or shrink this panel.
    return getPreferredSize();
  }

  /**
   * Returns the minimum size, which is the preferred size.
   */
  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }

  /**
   * Returns the preferred dimension of this panel.
   */
  public Dimension getPreferredSize()
  {
        return new Dimension(351, 174);

  }

  /**
   * Removes a property change listener from the session, if one is set.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    if(session != null)
      session.removePropertyChangeListener(listener);
  }

  /**
   * Internal method for setting Line/IA/TA in Customizer.
   */
  private void setByLineIaTa()
  {
    lineIaTaCB.setState(true);
    // Requires a non-null session. The radio handler, focusGained() and setObject() call this.
    // Only a class still set (the radio was switched back) is cleared; that keeps a line address.
    if (!session.getSABREClass().equals(""))
      session.setSABREClass("");
    lineIaTaField.setValue(session.getLineIaTa());
    lineIaTaField.setEnabled(true);
    sabreClassCB.setState(false);
    sabreClassField.setText("");
    sabreClassField.setEnabled(false);
  }
    
  /**
   * Internal method for setting SABRE Class in Customizer.
   */
  private void setBySABREClass()
  {
    lineIaTaCB.setState(false);
    lineIaTaField.setValue(null);
    lineIaTaField.setEnabled(false);
    sabreClassCB.setState(true);
    sabreClassField.setText(session.getSABREClass());
    sabreClassField.setEnabled(true);
  }

  /**
   * Sets the session on which the Customizer is operating and loads its
   * properties into the fields.
   * @param bean the session this Customizer is customizing
   */
  public void setObject(Object bean)
  {
    // A bean that is not a SABRESession throws ClassCastException here, outside the try.
    session = (SABRESession)bean;
    if (urlField == null)
      urlField = new TextField(30);
    if (fallbackUrlField == null)
      fallbackUrlField = new TextField(30);
    if (lineIaTaField == null)
      lineIaTaField = new LineIaTaEditor();
    if (sabreClassField == null)
      sabreClassField = new TextField(14);

    // Any exception while loading is swallowed, for example a null session. The fields then keep
    // whatever text was already set.
    try
    {
      urlField.setText(session.getURL());
      fallbackUrlField.setText(session.getFallbackURL());
      if (session.getSABREClass().equals(""))
        setByLineIaTa();
      else
        setBySABREClass();
    }
    catch (Exception e)
    {
    }
  }
}
