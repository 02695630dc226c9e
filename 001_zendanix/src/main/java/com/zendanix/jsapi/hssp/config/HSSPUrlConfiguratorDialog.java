package com.zendanix.jsapi.hssp.config;

import com.zendanix.jsapi.config.LogConfigurationPanel;
import com.zendanix.jsapi.config.UrlConfigurationData;
import com.zendanix.jsapi.config.UrlConfigurator;
import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;
import com.zendanix.jsapi.util.JTextComponentPopupMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Provides the default URL configuration Graphical User Interface (GUI) for the
 * Host Session Pool Provider (HSSP).
 */
public final class HSSPUrlConfiguratorDialog extends JDialog implements UrlConfigurator {

  private static final long serialVersionUID = -7739839696299776318L;

  // **************************************************
  // Constants:
  // **************************************************

  public static final String DIALOG_TITLE = "JCSAPI - HSSP Configuration";

  // **************************************************
  // Members:
  // **************************************************

  /**
   * The URL configuration exit code is by default set to the canceled code (0)
   * so that, if the exit code is never changed, it is not confused to contain
   * valid URL configuration data.
   */
  private int m_urlCongiurationCode = 0;

  /**
   * It contains a reference to the URL configuration data set on the
   * configuration GUI.
   * 
   * @see #setUrlConfigurationData(HSSPUrlConfigurationData)
   */
  private HSSPUrlConfigurationData m_hsspUrlConfigData = null;

  /**
   * Assigned with the last saved configuration data at the prior visible state.
   * It is used to restore configuration data to its state prior to user
   * interaction on this GUI.
   */
  private HSSPUrlConfigurationData m_bk_hsspUrlConfigurationData = null;

  /** The text component popup menu for basic editing. */
  JTextComponentPopupMenu m_textComponentPopupMenu = null;

  /** It indicates the visibility option for the logging panel. */
  private boolean m_hideLoggingPanel = false;

  //
  // Panels:
  //

  private JPanel m_contentPanel = null;

  private JPanel m_advancedOptionsPanel = null;

  private JPanel m_plainContentPanel = null;

  private JScrollPane m_scrollPanel = null;

  private JPanel m_buttonsPanel = null;

  /** @see #getLogConfigurationPanel() */
  private LogConfigurationPanel m_logConfigurationPanel = null;

  private JPanel m_dynamicTAPanel = null;

  private JPanel m_sabreAddressPanel = null;

  private JPanel m_hostAddressPanel = null;

  //
  // Labels:
  //

  private final JLabel m_hostNameLabel = new JLabel("Host Name:");

  final JLabel m_lineIaTaLabel = new JLabel("LNIATA:");

  //
  // RadioButtons:
  //

  private final JRadioButton m_pseudoCityCodeRadioButton = new JRadioButton("Pseudo City Code:");

  private final JRadioButton m_profileNameRadioButton = new JRadioButton("Profile Name:");

  //
  //TextFields
  //

  final JTextField m_hostNameTextField = new JTextField("ACCESS.GATEWAY.EXAMPLE");

  final JTextField m_lineIaTaTextField = new JTextField("");

  final JTextField m_pseudoCityCodeTextField = new JTextField("");

  final JTextField m_profileNameTextField = new JTextField("");

  //
  //Buttons
  //

  private final JButton m_okButton = new JButton("OK");

  private final JButton m_cancelButton = new JButton("Cancel");

  private final JButton m_advancedButton = new JButton("Advanced >>");

  // **************************************************
  // Constructors:
  // **************************************************

  /**
   * Sole constructor.
   * 
   * @param parent
   *          Frame over which this dialog is displayed.
   * @param hsspURL
   *          It is a String that sets the Host Session Pool URL that will be
   *          edited by this GUI configurator. For an initial set up, assigned
   *          with null.
   * @param hideLoggingPanel
   *          It indicates the visibility option for the logging panel.
   * @see #setVisible(boolean)
   * @see #getUrlConfigurationData()
   * @see #getURLConfiguratorStatusCode()
   */
  public HSSPUrlConfiguratorDialog(Frame parent, String hsspURL, Boolean hideLoggingPanel) {

    super(parent);
    setUrlConfigurationData(new HSSPUrlConfigurationData(hsspURL, null, null));
    // Must precede initialize, because the layout adds the logging panel only when it is not
    // hidden. A null argument keeps the default, showing the panel.
    setHideLoggingPanel(hideLoggingPanel);
    // The data object must already be set here, because the backup clone and the logging panel
    // both read it.
    initialize();
  }

  // **************************************************
  // Overridden methods:
  // **************************************************

  public static String getDescription() {
    return "Direct TCP/IP connection to a Sabre New Open Front End Processor (NOFEP)";
  }

  /**
   * @param showFlag
   *          If set to {@code true}, shows this component; otherwise, hide this
   *          component.
   *          <p>
   *          When determined to be visible, it refreshes all of its GUI
   *          components from the current URL configuration data.
   *          </p>
   * @see #getUrlConfigurationData()
   * @see #getURLConfiguratorStatusCode()
   */
  public void setVisible(boolean showFlag) {

    if (showFlag) {
      // Labels are reset to the valid colour first, so marks left from an earlier showing are
      // cleared before the fields are revalidated.
      JCSAPIGUIConfigUtilities.colorComponent(m_hostNameLabel, true);
      JCSAPIGUIConfigUtilities.colorComponent(m_lineIaTaLabel, true);
      JCSAPIGUIConfigUtilities.colorComponent(m_pseudoCityCodeRadioButton, true);
      JCSAPIGUIConfigUtilities.colorComponent(m_profileNameRadioButton, true);
      initializeHostName();
      initializeFixedLineIaTa();
      initializeDynamicTaPanel();
      if (m_logConfigurationPanel != null && !isLoggingPanelHidden()) {
        // The log panel is given the log data of the current object on every show, because Cancel
        // replaces that object after the panel was built around the previous one.
        m_logConfigurationPanel.setLogConfigurationData(getUrlConfigurationData().getJCSAPIConfigurationData()
            .getLogConfigurationData());
        m_logConfigurationPanel.refreshComponents();
      }
      // Recomputed after every field has been refreshed, since each refresh step writes into the
      // data object.
      enableOKButtonOnValidConfigurationData();
    }
    // The refresh above must run before this call, since for a modal dialog this call does not
    // return until the dialog is hidden again.
    super.setVisible(showFlag);
  }

  /**
   * Returns the current modified or initialized URL configuration data.
   * @see UrlConfigurator#getUrlConfigurationData()
   */
  public UrlConfigurationData getUrlConfigurationData() {
    return m_hsspUrlConfigData;
  }

  /**
   * @see UrlConfigurator#isLoggingPanelHidden()
   */
  public boolean isLoggingPanelHidden() {
    return m_hideLoggingPanel;
  }

  /**
   * Returns the URL configuration code: 1 when OK was selected, 0 when the
   * dialog was canceled.
   *
   * @see UrlConfigurator#getURLConfiguratorStatusCode()
   */
  public int getURLConfiguratorStatusCode() {
    return m_urlCongiurationCode;
  }

  // **************************************************
  // Initializers:
  // **************************************************

  private void setUrlConfigurationData(HSSPUrlConfigurationData hsspUrlConfigurationData) {

    // A null argument gets a default-constructed data object, so the field is never null after
    // this call.
    if (hsspUrlConfigurationData == null) {
      HSSPUrlConfigurationData defaultHsspUrlConfigData = new HSSPUrlConfigurationData();
      hsspUrlConfigurationData = defaultHsspUrlConfigData;
    }
    m_hsspUrlConfigData = hsspUrlConfigurationData;
  }

  /** @see UrlConfigurator#isLoggingPanelHidden() */
  private void setHideLoggingPanel(Boolean hideLoggingPanel) {
    if (hideLoggingPanel != null) {
      m_hideLoggingPanel = hideLoggingPanel.booleanValue();
    }
  }

  /**
   * Method called once at construction time to initialize local data objects and
   * GUI components.
   * 
   * @see #initializeDataObjects()
   * @see #buildAndLayoutAllComponents()
   */
  private void initialize() {

    initializeDataObjects();
    buildAndLayoutAllComponents();
  }

  /**
   * Internal data objects are initialized prior to building the GUI
   * configuration's components.
   * 
   * @see #initialize()
   * @see #buildAndLayoutAllComponents()
   */
  private void initializeDataObjects() {

    // Taken before any component exists, so a Cancel before the first OK restores the data built
    // from the constructor arguments.
    m_bk_hsspUrlConfigurationData = (HSSPUrlConfigurationData) getUrlConfigurationData().clone();
  }

  /**
   * Sets up the dialog frame and constructs a content panel with
   * {@code BorderLayout} holding the scrollable panel of all GUI components.
   * 
   * @see #initialize()
   * @see #initializeDataObjects()
   * @see #getAllComponentsScrollPanel()
   * @see #getButtonsPanel()
   */
  private void buildAndLayoutAllComponents() {

    setTitle(DIALOG_TITLE);

    // The layout is built only once; a content panel that already has children is left as it is.
    // The panel getters below follow the same rule.
    if (m_contentPanel == null) {
      m_contentPanel = new JPanel();
    } else if (m_contentPanel.getComponentCount() != 0) {
      return;
    }
    setContentPane(m_contentPanel);
    // Fixed size and not resizable; the scroll pane lets the content exceed it when the advanced
    // panel is shown.
    setSize(398, 385);
    setResizable(false);

    m_textComponentPopupMenu = new JTextComponentPopupMenu();

    m_contentPanel.setLayout(new BorderLayout());
    m_contentPanel.add(getAllComponentsScrollPanel(), BorderLayout.CENTER);

    JCSAPIGUIConfigUtilities.centerComponent(this, false);
    // Closing the window acts as Cancel: the data goes back to the backup and the exit code to 0.
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {

      public void windowClosing(WindowEvent we) {
        m_cancelButton.doClick();
      }
    });
    // Being modal, setVisible(true) blocks the caller until OK or Cancel hides the dialog.
    setModal(true);
  }

  /**
   * Constructs a container {@code Panel} with {@code GridBagLayout} for laying
   * all GUI components. The container is wrapped within a scrolling panel to
   * allow displaying all nested layout components associated with the advanced
   * configuration options.
   * 
   * @see #getAdvancedOptionsPanel()
   * @see #getButtonsPanel()
   * @see #buildAndLayoutAllComponents()
   */
  private Component getAllComponentsScrollPanel() {

    if (m_scrollPanel != null && m_scrollPanel.getComponentCount() != 0) {
      return m_scrollPanel;
    }

    m_plainContentPanel = new JPanel();
    GridBagLayout gbl =
        new GridBagLayout();

    GridBagConstraints gbc =
        new GridBagConstraints();
    m_plainContentPanel.setLayout(gbl);
    Component component = null;

    //////////////////////////////////////////////////////////////////////
    // Create and layout the Host Addressing panel:

    component = getHostAddressPanel();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = new Insets(5, 10, 5, 10);
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(component, gbc);
    m_plainContentPanel.add(component);

    //////////////////////////////////////////////////////////////////////
    // Create and layout the Advanced Options panel:

    component = getAdvancedOptionsPanel();
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    // Spans rows 0 to 3 of column 1 beside the address, Sabre and logging panels. It starts hidden
    // and the Advanced button starts disabled.
    gbc.gridheight = 4;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.insets = new Insets(5, 10, 5, 10);
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(component, gbc);
    m_plainContentPanel.add(component);
    component.setVisible(false);

    //////////////////////////////////////////////////////////////////////
    // Create and layout the Sabre Addressing panel:

    component = getSabreAddressPanel();
    // This constraint and the logging one inherit the insets set for the previous component
    // because the same GridBagConstraints object is reused.
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(component, gbc);
    m_plainContentPanel.add(component);

    if (!isLoggingPanelHidden()) {
      //////////////////////////////////////////////////////////////////////
      // Create and layout the Logging Options panel:
      //
      component = getLogConfigurationPanel();
      gbc.gridx = 0;
      gbc.gridy = 3;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.BOTH;
      gbl.setConstraints(component, gbc);
      m_plainContentPanel.add(component);
    }

    //////////////////////////////////////////////////////////////////////
    // Create and layout the Buttons panel:

    component = getButtonsPanel();
    gbc.gridx = 0;
    gbc.gridy = 4;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = new Insets(5, 10, 5, 10);
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(component, gbc);
    m_plainContentPanel.add(component);

    m_scrollPanel = new JScrollPane(m_plainContentPanel);
    return m_scrollPanel;
  }

  /**
   * Host Address Panel of the HSSP Configuration options.
   * 
   * @return Component that represents the Host Address Panel which includes the
   *         Host Name label and its text field.
   * @see #getAllComponentsScrollPanel()
   */
  private Component getHostAddressPanel() {

    if (m_hostAddressPanel == null) {
      m_hostAddressPanel = new JPanel();
    } else if (m_hostAddressPanel.getComponentCount() != 0) {
      return m_hostAddressPanel;
    }
    m_hostAddressPanel.setBorder(BorderFactory.createTitledBorder("Host Addressing"));

    GridBagLayout gbl =
        new GridBagLayout();

    GridBagConstraints gbc =
        new GridBagConstraints();
    m_hostAddressPanel.setLayout(gbl);

    //////////////////////////////////////////////////////////////////////
    // Create and layout the Host Name label:
    //
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.insets = new Insets(10, 30, 20, 80);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(m_hostNameLabel, gbc);
    m_hostAddressPanel.add(m_hostNameLabel);

    //////////////////////////////////////////////////////////////////////
    // Create and layout the Host Name text field:
    //
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = new Insets(10, 0, 20, 30);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(m_hostNameTextField, gbc);
    m_hostAddressPanel.add(m_hostNameTextField);
    JCSAPIGUIConfigUtilities.setPreferredSizeForJTextField(m_hostNameTextField, 30, "");

    // setLabelFor makes the mnemonic move focus to the text field rather than to the label.
    m_hostNameLabel.setDisplayedMnemonic('H');
    m_hostNameLabel.setLabelFor(m_hostNameTextField);

    m_hostNameLabel.addFocusListener(new FocusAdapter() {

      public void focusGained(FocusEvent fe) {
        m_hostNameTextField.selectAll();
      }
    });
    m_hostNameTextField.addKeyListener(new KeyAdapter() {

      public void keyReleased(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        if ((keyCode == KeyEvent.VK_DELETE) || (keyCode == KeyEvent.VK_BACK_SPACE)) {
          validateAndSetHostName(m_hostNameTextField.getText());
        }
      }

      public void keyTyped(KeyEvent ke) {
        char keyChar = ke.getKeyChar();
        if ((keyChar != (char) KeyEvent.VK_DELETE) && (keyChar != (char) KeyEvent.VK_BACK_SPACE)) {
          // Read before the typed character is applied, so in the rejected branch this is the
          // existing text in upper case, not the text with the new character.
          String hostName = m_hostNameTextField.getText().toUpperCase();
          // A character is accepted only if it is valid and the field holds fewer than 255
          // characters, or a selection exists that the character will replace. The same rule uses
          // 6 for LNIATA and PCC and 8 for the profile name.
          if ((JCSAPIGUIConfigUtilities.isValidHostNameCharacter(keyChar))
              && ((m_hostNameTextField.getText().length() < 255) || (m_hostNameTextField.getSelectedText() != null))) {
            hostName = JCSAPIGUIConfigUtilities.handleKeyTypedEvent(m_hostNameTextField, ke);
          } else { // invalid character or corresponding UI state, thus ignore it:
            // Consuming the event keeps the rejected character out of the field. Non-empty text
            // that then fails the DNS check is truncated and written back.
            ke.consume();
            if ((hostName.length() > 0) && (!JCSAPIGUIConfigUtilities.isValidHostDNSName(hostName))) {
              hostName = JCSAPIGUIConfigUtilities.truncateForValidHostDNSName(hostName);
              m_hostNameTextField.setText(hostName);
            }
          }
          // Runs for rejected keystrokes as well, so the data object and the label colour always
          // follow the current text.
          validateAndSetHostName(hostName);
        }
      }
    });

    m_hostNameTextField.addMouseListener(new MouseAdapter() {

      public void mouseClicked(MouseEvent me) {
        // A single right-click opens the shared edit popup at the click point, converted into the
        // field's coordinates.
        if (SwingUtilities.isRightMouseButton(me) && (me.getClickCount() == 1)) {
          Point location =
              SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), m_hostNameTextField);
          JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu, m_hostNameTextField, location);
        }
      }
    });

    return m_hostAddressPanel;
  }

  /** @see #getHostAddressPanel() */
  private void initializeHostName() {
    // The host name is stored through the validating setter, so the data holds the upper-cased
    // form shown in the field.
    m_hostNameTextField.setText(getUrlConfigurationData().getPrimaryHostName().toUpperCase());
    validateAndSetHostName(m_hostNameTextField.getText());
  }

  /** @see #getHostAddressPanel() */
  final void validateAndSetHostName(String hostName) {
    m_hsspUrlConfigData.setPrimaryHostName(hostName);
    JCSAPIGUIConfigUtilities.colorComponent(m_hostNameLabel, m_hsspUrlConfigData.isPrimaryHostNameValid());
    enableOKButtonOnValidConfigurationData();
  }

  /**
   * Advanced Options Panel of the HSSP Configuration options.
   * 
   * @return Component that represents the Advanced Options Panel.
   * @see #getAllComponentsScrollPanel()
   */
  private Component getAdvancedOptionsPanel() {

    if (m_advancedOptionsPanel == null) {
      m_advancedOptionsPanel = new JPanel();
    } else if (m_advancedOptionsPanel.getComponentCount() != 0) {
      return m_advancedOptionsPanel;
    }

    m_advancedOptionsPanel.setBorder(BorderFactory.createTitledBorder("Advanced Options"));

    return m_advancedOptionsPanel;
  }

  /**
   * Sabre Address Panel of the HSSP Configuration options.
   * 
   * @return Component that represents the Sabre Address Panel which includes the
   *         LNIATA label and its text field, and the Dynamic terminal
   *         assignment panel.
   * @see #getAllComponentsScrollPanel()
   */
  private Component getSabreAddressPanel() {

    if (m_sabreAddressPanel == null) {
      m_sabreAddressPanel = new JPanel();
    } else if (m_sabreAddressPanel.getComponentCount() != 0) {
      return m_sabreAddressPanel;
    }

    m_sabreAddressPanel.setBorder(BorderFactory.createTitledBorder("Sabre Addressing"));

    GridBagLayout gbl =
        new GridBagLayout();

    GridBagConstraints gbc =
        new GridBagConstraints();
    m_sabreAddressPanel.setLayout(gbl);

    //////////////////////////////////////////////////////////////////////
    // Create and layout the LNIATA label:

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.insets = new Insets(10, 30, 10, 95);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(m_lineIaTaLabel, gbc);
    m_sabreAddressPanel.add(m_lineIaTaLabel);

    //////////////////////////////////////////////////////////////////////
    // Create and layout the LNIATA text field:

    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = new Insets(10, 0, 10, 30);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(m_lineIaTaTextField, gbc);
    m_sabreAddressPanel.add(m_lineIaTaTextField);

    //////////////////////////////////////////////////////////////////////
    // Create and layout the Dynamic terminal assignment panel:

    Component component = getDynamicTAPanel();
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = new Insets(0, 10, 10, 10);
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(component, gbc);
    m_sabreAddressPanel.add(component);

    m_lineIaTaLabel.addFocusListener(new FocusAdapter() {

      public void focusGained(FocusEvent fe) {
        m_lineIaTaTextField.selectAll();
      }
    });

    m_lineIaTaTextField.addKeyListener(new KeyAdapter() {

      public void keyReleased(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        if ((keyCode == KeyEvent.VK_DELETE) || (keyCode == KeyEvent.VK_BACK_SPACE)) {
          validateAndSetLineIaTa(m_lineIaTaTextField.getText());
        }
      }

      public void keyTyped(KeyEvent ke) {
        char keyChar = ke.getKeyChar();
        if ((keyChar != (char) KeyEvent.VK_DELETE) && (keyChar != (char) KeyEvent.VK_BACK_SPACE)) {
          String lineIaTa = m_lineIaTaTextField.getText().toUpperCase();
          if ((JCSAPIGUIConfigUtilities.isValidLineIaTaCharacter(keyChar))
              && ((m_lineIaTaTextField.getText().length() < 6) || (m_lineIaTaTextField.getSelectedText() != null))) {
            lineIaTa = JCSAPIGUIConfigUtilities.handleKeyTypedEvent(m_lineIaTaTextField, ke);
          } else { // invalid character or corresponding UI state, thus ignore it:
            ke.consume();
            if ((lineIaTa.length() > 0) && (!JCSAPIGUIConfigUtilities.isLineIaTaStringValid(lineIaTa, false))) {
              lineIaTa = JCSAPIGUIConfigUtilities.truncateForValidLineIaTa(lineIaTa);
              m_lineIaTaTextField.setText(lineIaTa);
            }
          }
          // Validation first disables the dynamic panel and switches the pool model to UII_CLIENT;
          // only afterwards does an exact "000000" turn the panel back on, so this order must
          // stay. The model stays UII_CLIENT until a radio button or a PCC or profile edit
          // switches it.
          validateAndSetLineIaTa(lineIaTa);
          // An all-zero LNIATA selects dynamic terminal assignment:
          if (lineIaTa.equals("000000")) {
            JCSAPIGUIConfigUtilities.colorComponent(m_lineIaTaLabel, true);
            enableDynamicTaPanel(true);
          }
        }
      }
    });

    m_lineIaTaTextField.addMouseListener(new MouseAdapter() {

      public void mouseClicked(MouseEvent me) {
        if (SwingUtilities.isRightMouseButton(me) && (me.getClickCount() == 1)) {
          Point location =
              SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), m_lineIaTaTextField);
          JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu, m_lineIaTaTextField, location);
        }
      }
    });

    m_lineIaTaLabel.setDisplayedMnemonic('L');
    m_lineIaTaLabel.setLabelFor(m_lineIaTaTextField);

    return m_sabreAddressPanel;
  }

  /** @see #getSabreAddressPanel() */
  private void initializeFixedLineIaTa() {
    int poolingModel = m_hsspUrlConfigData.getPoolingModel();
    // Only the id mapped to UII_CLIENT or LMT_CLIENT shows a stored LNIATA; any other specified id
    // shows "000000", and -1 leaves the field empty.
    if (poolingModel == 30031) {
      TerminalClientPoolModelConfigurationData tcpmData = m_hsspUrlConfigData.changePoolModelTo_UII_CLIENT();
      m_lineIaTaTextField.setText(tcpmData.getLineIaTa().toUpperCase());
    } else if (poolingModel == 30051) {
      m_lineIaTaTextField.setText(m_hsspUrlConfigData.changePoolModelTo_LMT_CLIENT().getLineIaTa().toUpperCase());
    } else if (poolingModel != -1) {
      // By default assign UII_RANDOM model, which assigns the LNIATA to "000000":
      m_lineIaTaTextField.setText("000000");
    } else { // assign empty string, iff the Pool Model Id wasn't specified previously:
      m_lineIaTaTextField.setText("");
    }

    // "000000" is accepted here even if the single-argument check would reject it, so the label is
    // not flagged when dynamic assignment is in use.
    JCSAPIGUIConfigUtilities.colorComponent(m_lineIaTaLabel, (m_lineIaTaTextField.getText()
        .equals("000000"))
        || JCSAPIGUIConfigUtilities.isLineIaTaStringValid(m_lineIaTaTextField.getText()));
  }

  /** @see #getSabreAddressPanel() */
  final void validateAndSetLineIaTa(String lineIaTa) {
    // Any LNIATA edit other than "000000" leaves the dynamic options disabled.
    if (m_dynamicTAPanel.isEnabled()) {
      enableDynamicTaPanel(false);
    }
    // Every LNIATA edit switches the model to UII_CLIENT, so data loaded as LMT_CLIENT becomes
    // UII_CLIENT as soon as the user edits the field.
    TerminalClientPoolModelConfigurationData configData = m_hsspUrlConfigData.changePoolModelTo_UII_CLIENT();
    configData.setLineIaTa(lineIaTa);
    JCSAPIGUIConfigUtilities.colorComponent(m_lineIaTaLabel, configData.isLineIaTaValid());
    enableOKButtonOnValidConfigurationData();
  }

  /**
   * Dynamic Terminal Assignment Panel of the HSSP Configuration options.
   * 
   * @return Component that represents the Dynamic Terminal Assignment Panel
   *         which includes nested layout, groups and controls the actions of its
   *         child components for setting the Terminal Assignment options for the
   *         Dynamic Terminal Assignment Panel.
   * @see #getSabreAddressPanel()
   */
  private Component getDynamicTAPanel() {

    if (m_dynamicTAPanel == null) {
      m_dynamicTAPanel = new JPanel();
    } else if (m_dynamicTAPanel.getComponentCount() != 0) {
      return m_dynamicTAPanel;
    }

    // Set the panel title and it's GridBagConstraints:
    m_dynamicTAPanel.setBorder(BorderFactory.createTitledBorder("Dynamic"));

    GridBagLayout gbl =
        new GridBagLayout();

    GridBagConstraints gbc =
        new GridBagConstraints();
    m_dynamicTAPanel.setLayout(gbl);
    ButtonGroup radioButtonGroup = new ButtonGroup();

    //////////////////////////////////////////////////////////////////////
    // Pseudo City Code (PCC) RadioButton:

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.insets = new Insets(10, 10, 10, 22);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(m_pseudoCityCodeRadioButton, gbc);
    m_dynamicTAPanel.add(m_pseudoCityCodeRadioButton);
    radioButtonGroup.add(m_pseudoCityCodeRadioButton);

    //////////////////////////////////////////////////////////////////////
    // Create the Pseudo City Code (PCC) text field:

    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = new Insets(10, 0, 10, 13);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(m_pseudoCityCodeTextField, gbc);
    m_dynamicTAPanel.add(m_pseudoCityCodeTextField);

    //////////////////////////////////////////////////////////////////////
    // Profile Name RadioButton:

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.insets = new Insets(0, 10, 10, 22);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(m_profileNameRadioButton, gbc);
    m_dynamicTAPanel.add(m_profileNameRadioButton);
    radioButtonGroup.add(m_profileNameRadioButton);

    //////////////////////////////////////////////////////////////////////
    // Create the Profile Name text field:

    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = new Insets(0, 0, 10, 13);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(m_profileNameTextField, gbc);
    m_dynamicTAPanel.add(m_profileNameTextField);

    m_pseudoCityCodeRadioButton.setMnemonic('P');
    // PCC is the default option until stored data selects the profile option.
    m_pseudoCityCodeRadioButton.setSelected(true);
    m_pseudoCityCodeTextField.setToolTipText("Agency/Fence Pooled Profile Name");
    m_profileNameRadioButton.setMnemonic('r');
    m_profileNameTextField.setToolTipText("Host Pooled Profile Name");

    // Switching to PCC clears any invalid mark on the profile option, enables only the PCC field
    // and revalidates its text, which also sets the pool model.
    m_pseudoCityCodeRadioButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        JCSAPIGUIConfigUtilities.colorComponent(m_profileNameRadioButton, true);
        m_profileNameTextField.setEnabled(false);
        m_pseudoCityCodeTextField.setEnabled(true);
        validateAndSetPseudoCityCode(m_pseudoCityCodeTextField.getText());
      }
    });

    m_pseudoCityCodeTextField.addKeyListener(new KeyAdapter() {

      // Delete and Backspace are handled on release, because the text only reflects the deletion
      // after the key has been processed; keyTyped skips them for the same reason.
      public void keyReleased(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        if ((keyCode == KeyEvent.VK_DELETE) || (keyCode == KeyEvent.VK_BACK_SPACE)) {
          validateAndSetPseudoCityCode(m_pseudoCityCodeTextField.getText());
        }
      }

      public void keyTyped(KeyEvent ke) {
        char keyChar = ke.getKeyChar();
        if ((keyChar != (char) KeyEvent.VK_DELETE) && (keyChar != (char) KeyEvent.VK_BACK_SPACE)) {
          String pcc = m_pseudoCityCodeTextField.getText().toUpperCase();
          if ((JCSAPIGUIConfigUtilities.isValidPoolNameCharacter(keyChar))
              && ((m_pseudoCityCodeTextField.getText().length() < 6) || (m_pseudoCityCodeTextField.getSelectedText() != null))) {
            pcc = JCSAPIGUIConfigUtilities.handleKeyTypedEvent(m_pseudoCityCodeTextField, ke);
          } else { // invalid character or corresponding UI state, thus ignore it:
            ke.consume();
            if ((pcc.length() > 0) && (!JCSAPIGUIConfigUtilities.isPoolNameValid(pcc, 1, 6))) {
              pcc = JCSAPIGUIConfigUtilities.truncateForValidPoolName(pcc, 6);
              m_pseudoCityCodeTextField.setText(pcc);
            }
          }
          validateAndSetPseudoCityCode(pcc);
        }
      }
    });

    m_pseudoCityCodeTextField.addMouseListener(new MouseAdapter() {

      public void mouseClicked(MouseEvent me) {
        if (SwingUtilities.isRightMouseButton(me) && (me.getClickCount() == 1)) {
          Point location =
              SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), m_pseudoCityCodeTextField);
          JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu, m_pseudoCityCodeTextField, location);
        }
      }
    });

    // Mirrors the PCC action: clears the PCC mark, enables only the profile field and revalidates
    // it.
    m_profileNameRadioButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        JCSAPIGUIConfigUtilities.colorComponent(m_pseudoCityCodeRadioButton, true);
        m_pseudoCityCodeTextField.setEnabled(false);
        m_profileNameTextField.setEnabled(true);
        validateAndSetProfileName(m_profileNameTextField.getText());
      }
    });

    m_profileNameTextField.addKeyListener(new KeyAdapter() {

      public void keyReleased(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        if ((keyCode == KeyEvent.VK_DELETE) || (keyCode == KeyEvent.VK_BACK_SPACE)) {
          validateAndSetProfileName(m_profileNameTextField.getText());
        }
      }

      public void keyTyped(KeyEvent ke) {
        char keyChar = ke.getKeyChar();
        if ((keyChar != (char) KeyEvent.VK_DELETE) && (keyChar != (char) KeyEvent.VK_BACK_SPACE)) {
          String profile = m_profileNameTextField.getText().toUpperCase();
          if ((JCSAPIGUIConfigUtilities.isValidPoolNameCharacter(keyChar))
              && ((m_profileNameTextField.getText().length() < 8) || (m_profileNameTextField.getSelectedText() != null))) {
            profile = JCSAPIGUIConfigUtilities.handleKeyTypedEvent(m_profileNameTextField, ke);
          } else { // invalid character or corresponding UI state, thus ignore it:
            ke.consume();
            if ((profile.length() > 0) && (!JCSAPIGUIConfigUtilities.isPoolNameValid(profile, 1, 8))) {
              profile = JCSAPIGUIConfigUtilities.truncateForValidPoolName(profile, 8);
              m_profileNameTextField.setText(profile);
            }
          }
          validateAndSetProfileName(profile);
        }
      }
    });

    m_profileNameTextField.addMouseListener(new MouseAdapter() {

      public void mouseClicked(MouseEvent me) {
        if (SwingUtilities.isRightMouseButton(me) && (me.getClickCount() == 1)) {
          Point location =
              SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), m_profileNameTextField);
          JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu, m_profileNameTextField, location);
        }
      }
    });

    return m_dynamicTAPanel;
  }

  /** @see #getDynamicTAPanel() */
  private void initializeDynamicTaPanel() {
    int poolingModel = m_hsspUrlConfigData.getPoolingModel();
    // The id mapped to UII_HOST selects the profile option and the id mapped to UII_AGENCY selects
    // the PCC option; any other id clears both fields and disables the panel.
    if (poolingModel == 30030) {
      HostPoolModelConfigurationData configData = m_hsspUrlConfigData.changePoolModelTo_UII_HOST();
      m_profileNameTextField.setText(configData.getProfileName().toUpperCase());
      m_dynamicTAPanel.setEnabled(true);
      m_pseudoCityCodeRadioButton.setEnabled(true);
      m_profileNameRadioButton.setEnabled(true);
      m_pseudoCityCodeTextField.setEnabled(false);
      m_profileNameTextField.setEnabled(true);
      m_profileNameRadioButton.setSelected(true);
    } else if (poolingModel == 30032) {
      AgencyPoolModelConfigurationData configData = m_hsspUrlConfigData.changePoolModelTo_UII_AGENCY();
      m_pseudoCityCodeTextField.setText(configData.getProfileNameOrPseudoCityCode().toUpperCase());
      m_dynamicTAPanel.setEnabled(true);
      m_pseudoCityCodeRadioButton.setEnabled(true);
      m_profileNameRadioButton.setEnabled(true);
      m_profileNameTextField.setEnabled(false);
      m_pseudoCityCodeRadioButton.setSelected(true);
      m_pseudoCityCodeTextField.setEnabled(true);
    } else { // no dynamic pooling model assigned, thus clear and disable the panel:
      m_pseudoCityCodeTextField.setText("");
      m_profileNameTextField.setText("");
      enableDynamicTaPanel(false);
    }
  }

  /** @see #getDynamicTAPanel() */
  final void validateAndSetPseudoCityCode(String pseudoCityCode) {
    // Every PCC edit, and every PCC radio selection, switches the pool model to UII_AGENCY;
    // profile edits switch it to UII_HOST, so the last edited option decides the model.
    AgencyPoolModelConfigurationData configData = m_hsspUrlConfigData.changePoolModelTo_UII_AGENCY();
    configData.setProfileNameOrPseudoCityCode(pseudoCityCode);
    JCSAPIGUIConfigUtilities.colorComponent(m_pseudoCityCodeRadioButton, configData.isProfileNameOrPseudoCityCodeValid());
    enableOKButtonOnValidConfigurationData();
  }

  /** @see #getDynamicTAPanel() */
  final void validateAndSetProfileName(String profileName) {
    HostPoolModelConfigurationData configData = m_hsspUrlConfigData.changePoolModelTo_UII_HOST();
    configData.setProfileName(profileName);
    JCSAPIGUIConfigUtilities.colorComponent(m_profileNameRadioButton, configData.isProfileNameValid());
    enableOKButtonOnValidConfigurationData();
  }

  /**
   * @param enable
   *          If set to {@code true}, enables the radio buttons that selects the
   *          Pseudo City Code (PCC) or the Host Pooled Profile Name, and enables
   *          the text field of the selected option.
   *          <p>
   *          If set to {@code false}, it then disables all child components of
   *          the Dynamic Terminal Assignment Panel and resets the validity
   *          coloring of its radio buttons.
   */
  final void enableDynamicTaPanel(boolean enable) {
    if (enable) {
      m_dynamicTAPanel.setEnabled(true);
      m_pseudoCityCodeRadioButton.setEnabled(true);
      m_profileNameRadioButton.setEnabled(true);
      m_pseudoCityCodeTextField.setEnabled(m_pseudoCityCodeRadioButton.isSelected());
      // The unselected option is always shown as valid; only the selected one is checked, with a
      // PCC length of 1 to 6 and a profile length of 1 to 8.
      JCSAPIGUIConfigUtilities.colorComponent(m_pseudoCityCodeRadioButton, (!m_pseudoCityCodeRadioButton.isSelected())
          || (JCSAPIGUIConfigUtilities.isPoolNameValid(m_pseudoCityCodeTextField.getText(), 1, 6)));
      m_profileNameTextField.setEnabled(m_profileNameRadioButton.isSelected());
      JCSAPIGUIConfigUtilities.colorComponent(m_profileNameRadioButton, (!m_profileNameRadioButton.isSelected())
          || (JCSAPIGUIConfigUtilities.isPoolNameValid(m_profileNameTextField.getText(), 1, 8)));
    } else {
      // Disabling resets both radio colours to valid, so an invalid mark does not stay on a
      // disabled option.
      JCSAPIGUIConfigUtilities.colorComponent(m_pseudoCityCodeRadioButton, true);
      JCSAPIGUIConfigUtilities.colorComponent(m_profileNameRadioButton, true);
      m_pseudoCityCodeRadioButton.setEnabled(false);
      m_pseudoCityCodeTextField.setEnabled(false);
      m_profileNameRadioButton.setEnabled(false);
      m_profileNameTextField.setEnabled(false);
      m_dynamicTAPanel.setEnabled(false);
    }
  }

  /**
   * Retrieves the Log Configuration panel for modifying the logging
   * properties of the configuration data.
   * 
   * @return the Log Configuration panel
   * @see LogConfigurationPanel
   * @see #buildAndLayoutAllComponents()
   */
  private Component getLogConfigurationPanel() {

    // Created once and bound to the log data present at that moment; setVisible supplies the
    // current log data later.
    if (m_logConfigurationPanel == null) {
      m_logConfigurationPanel =
          new LogConfigurationPanel(this,
              getUrlConfigurationData().getJCSAPIConfigurationData().getLogConfigurationData());
    }
    return m_logConfigurationPanel;
  }

  /**
   * Constructs a container {@code Panel} with {@code BoxLayout} for laying the
   * OK, Cancel and Advanced actions buttons.
   * 
   * @return the created {@code Panel} with the layout OK, Cancel and Advanced
   *         actions buttons.
   * @see #getAllComponentsScrollPanel()
   * @see #enableOKButtonOnValidConfigurationData()
   * @see #buildAndLayoutAllComponents()
   */
  private Component getButtonsPanel() {

    if (m_buttonsPanel == null) {
      m_buttonsPanel = new JPanel();
    } else if (m_buttonsPanel.getComponentCount() != 0) {
      return m_buttonsPanel;
    }

    JPanel buttonsGridPanel = new JPanel();
    // One row of three equal-width cells with 15-pixel gaps; the glue on both sides centres the
    // row.
    buttonsGridPanel.setLayout(new GridLayout(1, 3, 15, 15));
    buttonsGridPanel.add(m_okButton);
    buttonsGridPanel.add(m_cancelButton);
    buttonsGridPanel.add(m_advancedButton);

    m_buttonsPanel.setLayout(new BoxLayout(m_buttonsPanel, BoxLayout.X_AXIS));
    m_buttonsPanel.add(Box.createHorizontalGlue());
    m_buttonsPanel.add(buttonsGridPanel);
    m_buttonsPanel.add(Box.createHorizontalGlue());

    // Set the button's mnemonics.
    m_okButton.setMnemonic('O');
    m_cancelButton.setMnemonic('C');
    m_advancedButton.setMnemonic('A');

    // Set initial enable/disable states to the buttons:
    m_okButton.setEnabled(false);
    m_advancedButton.setEnabled(false);

    // OK button click action:
    m_okButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        // The backup moves forward only on OK, so a later Cancel returns to the state accepted
        // here rather than to the constructor's data.
        m_bk_hsspUrlConfigurationData =
            (HSSPUrlConfigurationData) m_hsspUrlConfigData.clone();
        // 1 reports OK to getURLConfiguratorStatusCode; Cancel sets 0.
        m_urlCongiurationCode = 1;
        setVisible(false);
      }
    });

    // Cancel button click action:
    m_cancelButton.addActionListener(new ActionListener() {

      // Cancel puts the field back to a clone of the backup taken at construction or at the last
      // OK, so a caller holding an object from an earlier getUrlConfigurationData call should read
      // it again after the dialog closes.
      public void actionPerformed(ActionEvent ae) {
        // Restore the configuration data saved before the user's changes:
        m_hsspUrlConfigData = (HSSPUrlConfigurationData) m_bk_hsspUrlConfigurationData.clone();
        m_urlCongiurationCode = 0;
        setVisible(false);
      }
    });
    enableOKButtonOnValidConfigurationData();

    return m_buttonsPanel;
  }

  /** @see #getButtonsPanel() */
  private void enableOKButtonOnValidConfigurationData() {
    // OK stays enabled only while the whole configuration is valid.
    if (m_hsspUrlConfigData.hasValidConfiguration()) {
      m_okButton.setEnabled(true);
    } else {
      m_okButton.setEnabled(false);
    }
  }

  /**
   * Revalidates the layout and positions the dialog at the center of the
   * screen before painting.
   * 
   * @param g
   *          The Graphics class.
   */
  public void paint(Graphics g) {

    // Recalculate the layout before painting.
    this.validate();
    // Centring runs on every paint, so the dialog goes back to the screen centre whenever it
    // repaints.
    JCSAPIGUIConfigUtilities.centerComponent(this, false);
    super.paint(g);
  }

  public static void main(String[] args) {

    // Set the look and feel to the default of the OS on which the
    // JVM is running.
    try {
      // If the system look and feel cannot be set, the message is printed and the default look and
      // feel is used.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
    }

    // All-null arguments give default data and show the logging panel.
    UrlConfigurator hsspUrlConfiguratorDialog = new HSSPUrlConfiguratorDialog(null, null, null);
    hsspUrlConfiguratorDialog.setVisible(true);
    // Reached only after the modal dialog has been hidden by OK or Cancel.
    hsspUrlConfiguratorDialog.dispose();
  }
}
