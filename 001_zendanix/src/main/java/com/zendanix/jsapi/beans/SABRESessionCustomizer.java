package com.zendanix.jsapi.beans;

import com.zendanix.jsapi.Driver;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.SABREPropertyInfo;

import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This is the Customizer for SABRESession beans.
 *
 * @see SABRESession
 */
public class SABRESessionCustomizer extends Panel
    implements java.io.Serializable, java.beans.Customizer {

  /**
   * GridBagLayout is required, because init casts getLayout() to it. Field initializers run before
   * init(), so the tables and handlers exist there.
   */
  public SABRESessionCustomizer() {
    super(new GridBagLayout());
    init();
  }
  
  public void addPropertyChangeListener(
      java.beans.PropertyChangeListener listener) {
    // Before setObject there is no session, so the listener is not registered anywhere.
    if (session != null) {
      session.addPropertyChangeListener(listener);
    }
  }
  
  /**
   * This returns null when the driver reports no properties or getPropertyInfo throws. Such
   * drivers get no card and no entry in driverPanels or driverPropInfos.
   */
  private Panel createDriverPanel(String driverName) {
    Panel rval = null;
    Driver driver = (Driver) drivers.get(driverName);
    try {
      SABREPropertyInfo[] propInfos = driver.getPropertyInfo(null, null);
      if (propInfos != null && propInfos.length > 0) {
        rval = new Panel(new GridBagLayout());
        // The panel is named after the driver, because the handlers find the driver through the
        // parent's name.
        rval.setName(driverName);
        driverPanels.put(driverName, rval);
        
        GridBagLayout layout = (GridBagLayout) rval.getLayout();
        GridBagConstraints gbc;
        Label label;
        
        driverPropInfos.put(driverName, propInfos);
        
        for (int i = 0; i < propInfos.length; ++i) {
          SABREPropertyInfo pi = propInfos[i];
          String[] choices = pi.getChoices();
          
          if (choices == null) {
            label = new Label(pi.getLabel() + ":");
            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx = 0;
            gbc.gridy = i;
            gbc.insets = new Insets(5, 10, 5, 5);
            gbc.weightx = 0;
            gbc.weighty = 1;
            layout.setConstraints(label, gbc);
            rval.add(label);
            
            TextField tf = new TextField();
            // The component name is the property name. updateDriverPanel and the handlers match on
            // it.
            tf.setName(pi.getName());
            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 1;
            gbc.gridy = i;
            gbc.insets = new Insets(5, 5, 5, 10);
            gbc.weightx = 1;
            gbc.weighty = 1;
            layout.setConstraints(tf, gbc);
            rval.add(tf);
            tf.addTextListener(textFieldHandler);
			// A width of 0 means 10 columns. TextFieldHandler also cuts input to the column count,
			// so this is the maximum length.
			int tfWidth = pi.getWidth();
			if (tfWidth == 0) {
				tfWidth = 10;
			}
            tf.setColumns(tfWidth);
          } else if (choices.length == 2 &&
                     "true".equals(choices[0]) && "false".equals(choices[1])) {
            // Only the exact pair {"true", "false"} in that order becomes a checkbox. {"false",
            // "true"} becomes a Choice.
            Checkbox cb = new Checkbox(pi.getLabel());
            cb.setName(pi.getName());
            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = i;
            gbc.gridwidth = 2;
            gbc.insets = new Insets(5, 10, 5, 10);
            gbc.weightx = 1;
            gbc.weighty = 1;
            layout.setConstraints(cb, gbc);
            rval.add(cb);
            cb.addItemListener(checkBoxHandler);
          } else {
            label = new Label(pi.getLabel() + ":");
            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx = 0;
            gbc.gridy = i;
            gbc.insets = new Insets(5, 10, 5, 5);
            gbc.weightx = 0;
            gbc.weighty = 1;
            layout.setConstraints(label, gbc);
            rval.add(label);
            
            Choice ch = new Choice();
            ch.setName(pi.getName());
            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 1;
            gbc.gridy = i;
            gbc.insets = new Insets(5, 5, 5, 10);
            gbc.weightx = 1;
            gbc.weighty = 1;
            layout.setConstraints(ch, gbc);
            rval.add(ch);
            ch.addItemListener(choiceHandler);
            for (int j = 0; j < choices.length; ++j) {
              ch.add(choices[j]);
            }
          }
        }
      }
    } catch (SABREException se) {
      Log.error("Cannot get property info from driver: " + driverName, se);
    }
    return rval;
  }
  
  private Panel createPropertiesPanel() {
    Panel rval = new Panel(new CardLayout());
    Enumeration drvEnum = drivers.keys();
    String driverName;
    
    while (drvEnum.hasMoreElements()) {
      driverName = (String) drvEnum.nextElement();
      Panel driverPanel = createDriverPanel(driverName);
      if (driverPanel != null) {
        // This must follow createDriverPanel, which fills driverPanels and driverPropInfos for
        // this name.
        updateDriverPanel(driverName);
        // The card name equals the driver name, which is also the item text in driverChoice.
        rval.add(driverName, driverPanel);
      }
    }

    return rval;
  }
  
  private void init() {
    Vector driverNames = new Vector();
    Enumeration drvEnum = SABREManager.getDrivers();
    String driverName;
    Driver driver;

    while (drvEnum.hasMoreElements()) {
      driver = (Driver) drvEnum.nextElement();
      drivers.put(driver.getName(), driver);
      driverNames.addElement(driver.getName());
    }

    // Sort the vector of driver names
    for (int i = 0; i < driverNames.size(); ++i) {
      // This is an insertion sort, ascending by String.compareTo. The comparison is
      // case-sensitive, so "Z" sorts before "a". The inner loop stops at the first pair already in
      // order.
      boolean fDone = false;

      for (int j = i; !fDone && j > 0; --j) {
        String d1 = (String) driverNames.elementAt(j - 1);
        String d2 = (String) driverNames.elementAt(j);
        
        if (d1.compareTo(d2) > 0) {
          driverNames.setElementAt(d2, j - 1);
          driverNames.setElementAt(d1, j);
        } else {
          fDone = true;
        }
      }
    }
    
    //================== CONFIGURE THE GUI ==========================

    // The GridBagConstraints for the controls.
    GridBagConstraints gbc;
    
    // Shortcut for a GridBagLayout.
    GridBagLayout layout = (GridBagLayout) getLayout();
    
    // A temporary used for constructing labels.
    Label label;
    
    // Add the Driver label.
    label = new Label("Driver:");
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(10, 10, 5, 5);
    gbc.weightx = 0;
    gbc.weighty = 0;
    layout.setConstraints(label, gbc);
    add(label);

    driverChoice = new Choice();
    for (int i = 0; i < driverNames.size(); ++i) {
      driverName = (String) driverNames.elementAt(i);
      driverChoice.add(driverName);
    }
    driverChoice.addItemListener(driverChoiceHandler);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.insets = new Insets(10, 5, 5, 10);
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    layout.setConstraints(driverChoice, gbc);
    add(driverChoice);

    //============== Add the URL field =================

    label = new Label(resource.getString("URL"));
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.insets = new Insets(10, 10, 5, 5);
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    layout.setConstraints(label, gbc);
    add(label);

    urlField = new TextField(50);
    // The URL is only produced by updateURLField from the current properties. urlFieldHandler
    // copies changes of this field into the session's URL.
    urlField.setEditable(false);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.insets = new Insets(10, 5, 5, 10);
    gbc.weightx = 1;
    gbc.weighty = 0;
    layout.setConstraints(urlField, gbc);
    add(urlField);
    urlField.addTextListener(urlFieldHandler);

    //=============== Create the properties panel =================

    // An itemlistener is placed on the driver choice to change the current
    // displayed card to show the properties information for the driver
    // chosen by the user.
    propertiesPanel = createPropertiesPanel();
    
    // Add a scroll pane so we can scroll through the properties
    ScrollPane sp = new ScrollPane();
    sp.add(propertiesPanel);
    sp.setSize(300, 300);
    
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 1;
    layout.setConstraints(sp, gbc);
    add(sp);
    
    //------------ FINAL INITIALIZATION ---------------

    // Manually set the driver and display the first card
    driverChoice.select(0);
    CardLayout cardLayout = (CardLayout) propertiesPanel.getLayout();
    cardLayout.show(propertiesPanel, driverChoice.getSelectedItem());
    updateURLField();
  }
  
  public void removePropertyChangeListener(
      java.beans.PropertyChangeListener listener) {
    if (session != null) {
      session.removePropertyChangeListener(listener);
    }
  }

  /**
   * The bean must be a SABRESession. A non-empty pool, a LineIaTa and a non-empty fallback URL are
   * moved into info under the keys "pool", "lniata" and "fallbackurl" and cleared on the bean. The
   * URL is then rebuilt so it carries them. When no driver takes the URL, the bean gets them back
   * and keeps its URL (an empty URL gets the shown default).
   */
  public void setObject(Object bean) {
    if (Log.isDebugEnabled()) {
      Log.debug("setObject(bean=" + bean + ")");
    }
    
    session = (SABRESession) bean;
    String url = session.getURL();
    Properties info = new Properties();
    boolean fMergeDone = false;
    boolean fLoaded = false;
    String pool = session.getSABREClass();
	if (pool != null && pool.length() > 0) {
	  // Move the pool info into the URL and set the bean's pool to null.
	  info.put("pool", pool);
	  session.setSABREClass(null);
	  fMergeDone = true;
    }
    LineIaTa lineIaTa = session.getLineIaTa();
	if (lineIaTa != null) {
	  // Move the lineIaTa info into the URL and set the bean's lineIaTa to null.
	  info.put("lniata", lineIaTa);
	  session.setLineIaTa(null);
	  fMergeDone = true;
    }
    String fallbackURL = session.getFallbackURL();
	if (fallbackURL != null && fallbackURL.length() > 0) {
	  // Move the fallback URL info into the URL and set the bean's fallback
      // URL to null.
	  info.put("fallbackurl", fallbackURL);
	  session.setFallbackURL(null);
	  fMergeDone = true;
    }
    if (Log.isDebugEnabled()) {
      Log.debug("URL: " + url);
      Log.debug("SABREClass: " + pool);
      Log.debug("lineIaTa: " + lineIaTa);
      Log.debug("fallbackURL: " + fallbackURL);
    }
    
    
    Enumeration drvEnum;
    Driver driver = null;
    String name;
    Driver d;

    // Hashtable enumeration order is not defined. If several drivers accept the URL, any one of
    // them may win. If none accepts, the cards stay as they were.
    drvEnum = drivers.keys();
    while (driver == null && drvEnum.hasMoreElements()) {
      name = (String) drvEnum.nextElement();
      d = (Driver) drivers.get(name);
      
      try {
        if (Log.isDebugEnabled()) {
          Log.debug("Trying driver: " + d);
        }
        if (d.acceptsURL(url, info)) {
          if (Log.isDebugEnabled()) {
            Log.debug("Found driver that understands URL: " + d);
          }
          driver = d;
        }
      } catch (SABREException se) {
        String msg = MessageFormat.format("The driver {0} doesn''t accept the URL: {1}",
                                          new Object[] {name, String.valueOf(url)});
        Log.error(msg, se);
      }
    }
    
    if (driver != null) {
      try {
        SABREPropertyInfo[] api = driver.getPropertyInfo(url, info);
        // This replaces the cached defaults with values parsed from the bean's URL and info, so
        // the card shows the bean's settings.
        driverPropInfos.put(driver.getName(), api);
        // This select fires no ItemEvent, so the card is shown explicitly below.
        driverChoice.select(driver.getName());

        // Set the url on the session bean, updating it with any values found
        // in the properties.
        if (fMergeDone) {
          // The URL is only regenerated when something was merged. Otherwise the bean's URL stays
          // as given until updateURLField.
          String url2 = driver.generateURL(api);
          session.setURL(url2);
        }
        
        // Update the properties
        updateDriverPanel(driver.getName());
        CardLayout cardLayout = (CardLayout) propertiesPanel.getLayout();
        cardLayout.show(propertiesPanel, driver.getName());
        fLoaded = true;
      } catch (SABREException se) {
        String msg = 
          MessageFormat.format("Cannot get property info for URL: {0}",
                               new Object[]{String.valueOf(url)});
        Log.error(msg, se);
      }
    }
    if (fLoaded || url == null || url.length() == 0) {
      updateURLField();
      // A field not yet on screen fires no text event, so the bean is given the shown URL here.
      if (!urlField.getText().equals(session.getURL())) {
        session.setURL(urlField.getText());
      }
    } else {
      // No driver takes the bean's URL: the bean keeps it and the field shows it.
      urlField.setText(url);
    }
    if (!fLoaded && fMergeDone) {
      // Nothing could be merged into a URL, so the bean keeps its own values. The bean holds a
      // pool or a line, not both: each setter clears the other.
      if (lineIaTa != null) {
        session.setLineIaTa(lineIaTa);
      } else {
        session.setSABREClass(pool);
      }
      session.setFallbackURL(fallbackURL);
    }
  }
  
  /**
   * Update the card panel for the given driver with its property values.
   */
  private void updateDriverPanel(String driverName) {
    Container driverPanel = (Container) driverPanels.get(driverName);
    SABREPropertyInfo[] api =
      (SABREPropertyInfo[]) driverPropInfos.get(driverName);
    SABREPropertyInfo pi;
    if (api != null) {
      int count = driverPanel.getComponentCount();
      for (int i = 0; i < count; ++i) {
        Component comp = driverPanel.getComponent(i);
        String propName = comp.getName();
        pi = null;

        for (int j = 0; pi == null && j < api.length; ++j) {
          if (propName.equals(api[j].getName())) {
            pi = api[j];
          }
        }

        if (pi != null) {
          String value = pi.getValue();
          if (comp instanceof TextField) {
            TextField tf = (TextField) comp;
            tf.setText(pi.getValue());
          } else if (comp instanceof Checkbox) {
            Checkbox cb = (Checkbox) comp;
            // Boolean.valueOf gives false for null and for anything other than "true" in any case.
            cb.setState(Boolean.valueOf(pi.getValue()).booleanValue());
          } else if (comp instanceof Choice) {
            Choice ch = (Choice) comp;
            if (value != null) {
              // A value that is not among the items leaves the selection unchanged.
              ch.select(value);
            } else {
              ch.select(0);
            }
            // The choice value may enable or disable other fields, so it is re-evaluated after
            // every refresh.
            disableUnrelatedComponents(driverName, ch.getName(), ch.getSelectedItem());
          }
        }        
      }
    }
  }

  // Cached String class used to look up getEnableStatus by reflection.
    private static Class stringClass; 
  
  /**
   * Enables or disables the components of the driver panel according to the
   * driver class's static getEnableStatus method for the given choice value.
   */
  private void disableUnrelatedComponents(String driverName, String choiceName, String choiceValue) {
    // The driver name must contain a space, or substring(0, -1) throws. The part before the first
    // space names the class: "Xyz Session" gives com.zendanix.jsapi.xyz.XYZDriver, which must offer a
    // static getEnableStatus(String, String, String).
    if (driverName == null || choiceName == null || choiceValue == null) {
      return;
    }
    Container driverPanel = (Container) driverPanels.get(driverName);
    
    // Try to load the corresponding driver class.
    String driver = driverName.substring(0, driverName.indexOf(' '));
	driver = "com.zendanix.jsapi." + driver.toLowerCase() + "." + driver.toUpperCase() + "Driver";
	try {
	  if (Log.isDebugEnabled()) {
        Log.debug("Loading driver class: " + driver);
      }
	  Class driverClass = Class.forName(driver);
      
      int count = driverPanel.getComponentCount();
      for (int i = 0; i < count; ++i) {
        Component comp = driverPanel.getComponent(i);
        String propName = comp.getName();

        // Use the driver method getEnableStatus to determine whether
        // this component is enabled for the current choice value.
        Class cls = stringClass;
        if (cls == null)
		{
			cls = classForName("java.lang.String");
			stringClass = cls;
		}
        // A null result from getEnableStatus leaves the component unchanged. Any reflection
        // failure is caught below and leaves every component as it was.
        java.lang.reflect.Method m = driverClass.getMethod("getEnableStatus", cls, cls, cls);
        Boolean b = (Boolean) m.invoke(null, choiceName, choiceValue, propName);
        if (b != null) {
          boolean enable = b.booleanValue();

          // If TextField enable it and clear it if disabling
          if (comp instanceof TextField) {
            if (enable) {
              ((TextField) comp).setEditable(true);
            } else {
              ((TextField) comp).setText("");
              ((TextField) comp).setEditable(false);
            }
          }
          comp.setEnabled(enable);
        }
      }
	} catch (ClassNotFoundException cnfe) {
	  Log.error("Driver class " + driver + " was not found.");
    } catch (NoSuchMethodException nsme) {
      // Do nothing.
    } catch (IllegalAccessException iae) {
      // Do nothing.
    } catch (IllegalArgumentException iae) {
      // Do nothing.
    } catch (InvocationTargetException ite) {
      // Do nothing.
    }

  }

  /**
   * This uses the selected driver. The property infos may be null if the driver has no card.
   */
  private void updateURLField() {
    String driverName = driverChoice.getSelectedItem();
    Driver driver = (Driver) drivers.get(driverName);
    SABREPropertyInfo[] api =
      (SABREPropertyInfo[]) driverPropInfos.get(driverName);
    try {
      String url = driver.generateURL(api);
      urlField.setText(url);
    } catch (SABREException | IllegalArgumentException se) {
      // A card without its required values (e.g. no host name yet) gives no URL, not the last one.
      urlField.setText("");
      Log.error("An error occurred generating the URL.", se);
    }
  }

  class ChoiceHandler implements ItemListener {
	public void itemStateChanged(ItemEvent ie) {
      Choice ch = (Choice) ie.getSource();
	  Container prnt = ch.getParent();
	  String driverName = prnt.getName();
      String propName = ch.getName();
      SABREPropertyInfo[] api =
        (SABREPropertyInfo[]) driverPropInfos.get(driverName);
      SABREPropertyInfo pi = null;
      // The api is non-null because a Choice only exists on a card whose property infos were
      // stored.
      for (int i = 0; pi == null && i < api.length; ++i) {
        if (propName.equals(api[i].getName())) {
          pi = api[i];
        }
      }
      if (pi != null) {
        pi.setValue(ch.getSelectedItem());
        updateURLField();
        disableUnrelatedComponents(driverName, ch.getName(), ch.getSelectedItem());
      }
	}

  }
  
  class CheckBoxHandler implements ItemListener {
	public void itemStateChanged(ItemEvent ie) {
      Checkbox cb = (Checkbox) ie.getSource();
	  Container prnt = cb.getParent();
	  String driverName = prnt.getName();
      String propName = cb.getName();
      SABREPropertyInfo[] api =
        (SABREPropertyInfo[]) driverPropInfos.get(driverName);
      SABREPropertyInfo pi = null;
      for (int i = 0; pi == null && i < api.length; ++i) {
        if (propName.equals(api[i].getName())) {
          pi = api[i];
        }
      }
      if (pi != null) {
        pi.setValue(String.valueOf(cb.getState()));
        updateURLField();
      }
	}
  }
  
  class TextFieldHandler implements TextListener {
	public void textValueChanged(TextEvent te) {
      TextField tf = (TextField) te.getSource();
      String tfstr = tf.getText();
	  int tfcols = tf.getColumns();
	  int curpos = tf.getCaretPosition();
	  // Input longer than the column count is cut. With 10 columns and 12 characters, the first 10
	  // are kept.
	  if(tfstr.length() > tfcols) {
		  String subtfstr = new String(tfstr.substring(0,tfcols));
          tf.setText(subtfstr);
	  }
	  tf.setCaretPosition(curpos);
	  Container prnt = tf.getParent();
	  String driverName = prnt.getName();
      String propName = tf.getName();
      SABREPropertyInfo[] api =
        (SABREPropertyInfo[]) driverPropInfos.get(driverName);
      SABREPropertyInfo pi = null;
      for (int i = 0; pi == null && i < api.length; ++i) {
        if (propName.equals(api[i].getName())) {
          pi = api[i];
        }
      }
      if (pi != null) {
        pi.setValue(tf.getText());
        updateURLField();
      }
	}
  }
  
  class URLFieldHandler implements TextListener {
    public void textValueChanged(TextEvent evt) {
      session.setURL(urlField.getText());
    }
  }
  
  class DriverChoiceHandler implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      // Only SELECTED events are acted on. The item text is the card name.
      if (ie.getStateChange() == ItemEvent.SELECTED) {
        CardLayout cardLayout =
          (CardLayout) propertiesPanel.getLayout();
        cardLayout.show(propertiesPanel, (String) ie.getItem());
        updateURLField();
      }
    }
  }
  
	/**
	 * Loads a class by name, converting a missing class into an error.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// This turns the checked exception into an error, so callers need no try block.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

  // This is the Hashtable of Driver objects.
  private Hashtable drivers = new Hashtable();
  
  private Hashtable driverPropInfos = new Hashtable();
  
  private Hashtable driverPanels = new Hashtable();
  
  // This is the Choice which selects the driver.
  private Choice driverChoice;
  
  // Displays the current URL.
  private TextField urlField;
  
  // This is the Panel that displays the properties (uses CardLayout)
  private Panel propertiesPanel;
  
  private SABRESession session;
  
  // Event handlers
  private transient ItemListener driverChoiceHandler =
    new DriverChoiceHandler();
  private transient TextListener urlFieldHandler =
    new URLFieldHandler();
  private transient TextListener textFieldHandler =
    new TextFieldHandler();
  private transient ItemListener checkBoxHandler =
    new CheckBoxHandler();
  private transient ItemListener choiceHandler =
    new ChoiceHandler();
  
  /**
   * The bundle uses the root locale. It must hold the key "URL".
   */
  static ResourceBundle resource =
    ResourceBundle.getBundle("com.zendanix.jsapi.text.TextResource",
                             new Locale("",""));

  static final long serialVersionUID = 158414475489053446L;
}
