package com.zendanix.jsapi.ofep.config;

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
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This class provides a graphical user interface environment to configure the connection to a Sabre Open Front End
 * Processor (OFEP).
 * <p>This class obtains and allows a user to set appropriate values for configuring it to access a Sabre OFEP.
 */

public class OFEPUrlConfiguratorDialog extends JDialog implements UrlConfigurator
{
	/**
	 * Serial version unique identifier
	 */
	private static final long serialVersionUID = -282665930130734326L;

	/**
	 * Constant field representing the title of the OFEPUrlConfiguratorDialog class.
	 */
	public static final String DIALOG_TITLE = "JCSAPI - OFEP Configuration";

	/**
	 * Field maintains the status of the url configurator.
	 */
	private int m_urlCongiurationCode = 0;

	/**
	 * Field representing the configuration data for the url of a Sabre OFEP.
	 * 
	 */
	private OFEPUrlConfigurationData m_ofepUrlConfigData = null;

	/**
	 * Field representing the backup configuration data for the url of a Sabre OFEP.
	 * 
	 */
	private OFEPUrlConfigurationData m_bk_ofepUrlConfigurationData = null;

	/**
	 * A field which provides a popup menu for text components
	 */
	JTextComponentPopupMenu m_textComponentPopupMenu = null;

	/**
	 * Indicates whether the logging panel has been hidden or not.
	 */
	private boolean m_hideLoggingPanel = false;

	/**
	 * A content pane used as the content panel of the OFEPUrlConfiguratorDialog
	 */
	private JPanel m_contentPanel = null;

	/**
	 * A panel that contains all the components of the whole OFEPUrlConfiguratorDialog.
	 */
	private JPanel m_plainContentPanel = null;

	/**
	 * A scroll panel that contains all the components of the whole OFEPUrlConfiguratorDialog.
	 */
	private JScrollPane m_scrollPanel = null;

	/**
	 * A panel with a border which has title "Sabre Addressing", contains label and text field for LNIATA and Pool
	 * Class Name
	 */
	private JPanel m_addressPanel = null;

	/**
	 * A panel with a border which has title "Advanced Options"
	 */
	private JPanel m_advancedOptionsPanel = null;

	/**
	 * A panel containing the labels and text fields for the primary and fallback load balancers.
	 */
	private JPanel m_loadBalancerPanel = null;

	/**
	 * Buttons panel for OK, Cancel, and Advanced
	 */
	private JPanel m_buttonsPanel = null;

	/**
	 * A panel with a border which has a title for the log configuration.
	 */
	private LogConfigurationPanel m_logConfigurationPanel = null;

	/**
	 * A label for the LNIATA.
	 */
	final JLabel m_lineIaTaLabel = new JLabel("LNIATA:");

	/**
	 * Text field for the LNIATA.
	 */
	final JTextField m_lineIaTaTextField = new JTextField("");

	/**
	 * A label for the Pool Class Name.
	 */
	final JLabel m_poolClassNameLabel = new JLabel("Class Name:");

	/**
	 * Text field for the Pool Class Name.
	 */
	final JTextField m_poolClassNameTextField = new JTextField("");

	/**
	 * A label for the Primary Load Balancer.
	 */
	private final JLabel m_primaryLoadBalancerLabel = new JLabel("Primary Load Balancer");

	/**
	 * A label for the Backup or Fallback Load Balancer.
	 */
	private final JLabel m_fallbackLoadBalancerLabel = new JLabel("Fallback Load Balancer");

	/**
	 * A label for the description of the DNS Name or Remote Host Address above the primary load balancer text field.
	 */
	private final JLabel m_primaryLoadBalancerDescriptionLabel = new JLabel("DNS Name or Remote Host Address:");

	/**
	 * A label for the description of the DNS Name or Remote Host Address above the fallback load balancer text field.
	 */
	private final JLabel m_fallbackLoadBalancerDescriptionLabel = new JLabel("DNS Name or Remote Host Address:");

	/**
	 * A text field representing the primary/preferred host name or DNS name of the Sabre load balancer.
	 */
	final JTextField m_primaryLoadBalancerTextField = new JTextField();

	/**
	 * A text field representing the backup host name or DNS name of the Sabre load balancer.
	 */
	final JTextField m_fallbackLoadBalancerTextField = new JTextField();

	/**
	 * Define the a button labeled OK
	 */
	private final JButton m_okButton = new JButton("OK");

	/**
	 * Define the a button labeled Cancel
	 */
	private final JButton m_cancelButton = new JButton("Cancel");

	/**
	 * Define the a button labeled Advanced
	 */
	private final JButton m_advancedButton = new JButton("Advanced >>");

	/**
	 * OFEPUrlConfiguratorDialog constructor
	 * 
	 * @param parent The frame used as the parent of this dialog.
	 * @param ofepURL A raw OFEP url to configure the ofep dialog with.
	 * @param hideLoggingPanel A flag which indicates whether logging panel is hidden or not.
	 * @see #setUrlConfigurationData(OFEPUrlConfigurationData)
	 * @see #setHideLoggingPanel(Boolean)
	 * @see #initialize()
	 */
	public OFEPUrlConfiguratorDialog(Frame parent, String ofepURL, Boolean hideLoggingPanel)
	{
		super(parent);

		// The raw URL is wrapped in configuration data with the two other arguments set to null. A
		// null URL is passed on unchanged.
		setUrlConfigurationData(new OFEPUrlConfigurationData(ofepURL, null, null));

		// A null flag leaves the default false, so the logging panel is shown.
		setHideLoggingPanel(hideLoggingPanel);

		// This must run after both setters. initialize clones m_ofepUrlConfigData as the Cancel
		// backup, and the layout reads isLoggingPanelHidden to decide whether to add the logging
		// panel.
		initialize();
	}

	/**
	 * Return a brief description of the UrlConfigurator.
	 */
	public static String getDescription()
	{
		return "Direct TCP/IP connection to a Sabre Open Front End Processor (OFEP)";
	}

	/**
	 * Shows or hides this dialog. When shown, the components are refreshed from the configuration data.
	 * 
	 * @param showFlag true to show the dialog; false to hide it.
	 */
	public void setVisible(boolean showFlag)
	{
		// If the dialog is being opened...
		if (showFlag)
		{
			// Set the label colors.
			JCSAPIGUIConfigUtilities.colorComponent(m_lineIaTaLabel, true);
			// All labels are first reset to the valid colour. The initialize and validate calls
			// below then recolour the ones whose values fail.
			JCSAPIGUIConfigUtilities.colorComponent(m_poolClassNameLabel, true);

			JCSAPIGUIConfigUtilities.colorComponent(m_primaryLoadBalancerLabel, true);
			JCSAPIGUIConfigUtilities.colorComponent(m_fallbackLoadBalancerLabel, true);

			JCSAPIGUIConfigUtilities.colorComponent(m_primaryLoadBalancerDescriptionLabel, true);
			JCSAPIGUIConfigUtilities.colorComponent(m_fallbackLoadBalancerDescriptionLabel, true);

			// Initialize panels
			initializeAddressPanel();
			// This stores the upper-cased host names back into the configuration data through the
			// validate methods, and updates the OK button.
			initializeLoadBalancerHostNames();

			// Initialize the data for the logging panel
			if (m_logConfigurationPanel != null && !isLoggingPanelHidden())
			{
				// The log data is fetched again on every show because Cancel replaces
				// m_ofepUrlConfigData with a new object.
				m_logConfigurationPanel.setLogConfigurationData(getUrlConfigurationData()
				    .getJCSAPIConfigurationData().getLogConfigurationData());
				m_logConfigurationPanel.refreshComponents();
			}

			// Enable OK button if makes sense
			enableOKButtonOnValidConfigurationData();
		}

		// The dialog is modal, so for showFlag true this call blocks until OK, Cancel or the
		// window close hides it. Closing the window acts as Cancel.
		super.setVisible(showFlag);

	}

	/**
	 * Returns the configuration data containing the OFEP URL, representing the configuration data of this dialog. If
	 * the configuration data is not valid when invoking this method, the user can still choose to cancel the operation.
	 * Therefore, even when this dialog has invalid configuration data, that data can be obtained. It would be wise for
	 * the user to call
	 * com.zendanix.jsapi.ofep.config.OFEPUrlConfigurationData.hasValidConfiguration().
	 * 
	 * @see com.zendanix.jsapi.config.UrlConfigurator#getUrlConfigurationData()
	 */
	public UrlConfigurationData getUrlConfigurationData()
	{
		// Return the configuration data
		return m_ofepUrlConfigData;
	}

	/**
	 * Returns a flag indicating whether the logging configuration panel is hidden or not.
	 * 
	 * @return Returns true if the logging panel is hidden; otherwise false.
	 * @see com.zendanix.jsapi.config.UrlConfigurator#isLoggingPanelHidden()
	 */
	public boolean isLoggingPanelHidden()
	{
		return m_hideLoggingPanel;
	}

	/**
	 * Returns a status code of the current operation for this UrlConfigurator: 1 after OK, 0 after Cancel.
	 * 
	 * @see com.zendanix.jsapi.config.UrlConfigurator#getURLConfiguratorStatusCode()
	 */
	public int getURLConfiguratorStatusCode()
	{
		// This is 0 until OK is pressed for the first time.
		return m_urlCongiurationCode;
	}

	/**
	 * A setter method for the configuration data for the url field of the OFEPUrlConfiguratorDialog class.
	 * 
	 * @param ofepUrlConfigurationData An object representing the url configuration data for a Sabre OFEP.
	 * @see com.zendanix.jsapi.ofep.config.OFEPUrlConfigurationData
	 */
	private void setUrlConfigurationData(OFEPUrlConfigurationData ofepUrlConfigurationData)
	{
		// Check the parameter and if it is null, assign this
		// field a new configuration data.
		if (ofepUrlConfigurationData == null)
		{
			// This keeps m_ofepUrlConfigData non-null. The rest of the class dereferences it
			// without checking.
			ofepUrlConfigurationData = new OFEPUrlConfigurationData();
		}

		// Assign this field to the parameter.
		m_ofepUrlConfigData = ofepUrlConfigurationData;
	}

	/**
	 * A setter method for the hideLoggingPanel field of the OFEPUrlConfiguratorDialog class.
	 * 
	 * @param hideLoggingPanel Indicates whether the logging panel is hidden or not.
	 */
	private void setHideLoggingPanel(Boolean hideLoggingPanel)
	{
		// If the given parameter is not null, set the boolean value.
		if (hideLoggingPanel != null)
		{
			// Null is ignored and the current value kept. Auto-unboxing only happens for a
			// non-null value.
			m_hideLoggingPanel = hideLoggingPanel;
		}
	}

	/**
	 * A private method which initializes this UrlConfigurationDialog class.
	 * 
	 * @see #initializeDataObjects()
	 * @see #buildAndLayoutAllComponents()
	 */
	private void initialize()
	{
		// Initialize the dialog's data objects
		initializeDataObjects();

		// Build all components and layout this dialog
		buildAndLayoutAllComponents();
	}

	/**
	 * A private method which initializes the data objects of this UrlConfigurationDialog class.
	 */
	private void initializeDataObjects()
	{
		// Create the backup data
		m_bk_ofepUrlConfigurationData = (OFEPUrlConfigurationData) m_ofepUrlConfigData.clone();
	}

	/**
	 * A private method which builds and lays out all components of this UrlConfigurationDialog class. This method is
	 * called in the initialize() method to set up the graphical user interface environment of this dialog.
	 * 
	 * @see #initialize()
	 */
	private void buildAndLayoutAllComponents()
	{
		// Set the title of this dialog
		this.setTitle(DIALOG_TITLE);

		// Check the content panel
		if (m_contentPanel == null)
		{
			m_contentPanel = new JPanel();
		}
		else if (m_contentPanel.getComponentCount() != 0)
		{
			// If the content panel already has children, the dialog has been built, and building
			// again would add every panel twice.
			return;
		}

		// Assign the content panel to this dialog's content pane.
		this.setContentPane(m_contentPanel);
		// The size is fixed and resizing is turned off. The scroll pane around the content handles
		// anything that does not fit.
		this.setSize(552, 300);
		this.setResizable(false);

		// Initialize the text component popup menu
		m_textComponentPopupMenu = new JTextComponentPopupMenu();

		// Set the layout of the main content panel to border layout and
		// add the scroll panel containing all other panels here.
		m_contentPanel.setLayout(new BorderLayout());
		m_contentPanel.add(getAllComponentsScrollPanel(), "Center");

		// Center this dialog on the host screen
		JCSAPIGUIConfigUtilities.centerComponent(this, false);

		// Set the default close operation and also indicate that this
		// dialog is modal. Closing the window acts as Cancel.
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				m_cancelButton.doClick();
			}
		});
		// Because of modality, setVisible(true) blocks the caller until the dialog is hidden.
		this.setModal(true);
	}

	/**
	 * A private method which gets the scroll panel that will contain all other other dialog's panels.
	 * 
	 * @see #buildAndLayoutAllComponents()
	 */
	private Component getAllComponentsScrollPanel()
	{
		// If the scroll panel already exists and has content, return it.
		if (m_scrollPanel != null && m_scrollPanel.getComponentCount() != 0)
		{
			return m_scrollPanel;
		}

		// Create the plain content panel that will contain all panels.
		m_plainContentPanel = new JPanel();

		// Create a grid bag layout manager for the plain content panel
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		m_plainContentPanel.setLayout(gbl);

		// Define a component to be used to add other panels.
		Component component = null;

		// Add the address panel to the plain content panel
		component = getAddressPanel();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 10, 5, 10);
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(component, gbc);
		m_plainContentPanel.add(component);

		// Add the advanced options panel to the plain content panel
		component = getAdvancedOptionsPanel();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		// This panel spans rows 0 to 2 of the second column. Because it is hidden and the Advanced
		// button is disabled, that column takes no space.
		gbc.gridheight = 3;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 10, 5, 10);
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(component, gbc);
		m_plainContentPanel.add(component);
		// Hide the advanced options panel
		component.setVisible(false);

		// Add the logging panel if not hidden
		if (!isLoggingPanelHidden())
		{
			component = getLogConfigurationPanel();
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			// The insets are not reset here, so the logging panel keeps the 5, 10, 5, 10 insets
			// from the previous component. If the panel is hidden, row 1 stays empty and takes no
			// height.
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.fill = GridBagConstraints.BOTH;
			gbl.setConstraints(component, gbc);
			m_plainContentPanel.add(component);
		}

		// Add the buttons panel to the plain content panel
		component = getButtonsPanel();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// The left inset of 175 pushes the buttons toward the right, under the fields.
		gbc.insets = new Insets(5, 175, 5, 10);
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(component, gbc);
		m_plainContentPanel.add(component);

		// Create the scroll panel with the plain content panel, and
		// return that scroll panel.
		m_scrollPanel = new JScrollPane(m_plainContentPanel);
		return m_scrollPanel;
	}

	/**
	 * Builds the "Sabre Addressing" panel with the LNIATA, Pool Class Name and load balancer fields.
	 */
	private Component getAddressPanel()
	{
		if (m_addressPanel == null)
		{
			m_addressPanel = new JPanel();
		}
		else if (m_addressPanel.getComponentCount() != 0)
		{
			return m_addressPanel;
		}

		// Set the border of the address panel with title and create a grid bag layout manager for that panel
		m_addressPanel.setBorder(BorderFactory.createTitledBorder("Sabre Addressing"));
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		m_addressPanel.setLayout(gbl);

		// Add label for LNIATA first
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 30, 10, 30);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_lineIaTaLabel, gbc);
		m_addressPanel.add(m_lineIaTaLabel);

		// Then add text field for LNIATA to the right of the label
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// The right inset of 265 keeps the short LNIATA and class name fields from stretching
		// across the whole panel.
		gbc.insets = new Insets(10, 0, 10, 265);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_lineIaTaTextField, gbc);
		m_addressPanel.add(m_lineIaTaTextField);

		// Then add the label for Pool Class Name
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 30, 10, 30);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_poolClassNameLabel, gbc);
		m_addressPanel.add(m_poolClassNameLabel);

		// And then add the text field for the Pool Class Name
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 0, 10, 265);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_poolClassNameTextField, gbc);
		m_addressPanel.add(m_poolClassNameTextField);
		// The Pool Class Name field starts disabled. It is enabled only for the pooled model or
		// when the LNIATA is "000000".
		m_poolClassNameTextField.setEnabled(false);

		// Add the load balancer panel below
		Component loadBalancerPanel = getLoadBalancerPanel();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 10, 10, 10);
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(loadBalancerPanel, gbc);
		m_addressPanel.add(loadBalancerPanel);

		// Add action listeners

		m_lineIaTaLabel.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent focusEvent)
			{
				m_lineIaTaTextField.selectAll();
			}
		});

		m_lineIaTaTextField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent keyEvent)
			{
				int keyCode = keyEvent.getKeyCode();
				if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE)
				{
					validateAndSetLineIaTa(m_lineIaTaTextField.getText());
				}
			}

			public void keyTyped(KeyEvent keyEvent)
			{
				char keyChar = keyEvent.getKeyChar();

				// If this is not a delete or backspace event from
				// a text component, then...
				if (keyChar != KeyEvent.VK_DELETE && keyChar != KeyEvent.VK_BACK_SPACE)
				{
					String lineIaTa = m_lineIaTaTextField.getText().toUpperCase();

					// The length limit applies only when nothing is selected. A typed character
					// replaces any selection, so a full 6-character LNIATA can still be overtyped
					// by selecting part of it first.
					if (JCSAPIGUIConfigUtilities.isValidLineIaTaCharacter(keyChar)
					    && (m_lineIaTaTextField.getText().length() < 6 || m_lineIaTaTextField
					        .getSelectedText() != null))
					{
						// The value returned here is used as the field's new text, so validation
						// below works on the text with this character included.
						lineIaTa = JCSAPIGUIConfigUtilities.handleKeyTypedEvent(m_lineIaTaTextField, keyEvent);
					}
					else
					{
						// Consuming the event keeps the rejected character out of the field. If
						// the current text is already invalid, it is shortened to a valid prefix
						// and written back.
						keyEvent.consume();
						if (lineIaTa.length() > 0 && !JCSAPIGUIConfigUtilities.isLineIaTaStringValid(lineIaTa, false))
						{
							lineIaTa = JCSAPIGUIConfigUtilities.truncateForValidLineIaTa(lineIaTa);
							m_lineIaTaTextField.setText(lineIaTa);
						}
					}

					validateAndSetLineIaTa(lineIaTa);

					// Colorize the Pool Class Name label which has been
					// turned on if the LNIATA has been set to the signifier value
					if (lineIaTa.equals("000000"))
					{
						JCSAPIGUIConfigUtilities.colorComponent(m_lineIaTaLabel, true);
						m_poolClassNameTextField.setEnabled(true);
						if (m_poolClassNameTextField.getText().equals(""))
							JCSAPIGUIConfigUtilities.colorComponent(m_poolClassNameLabel, false);
					}
				}
			}
		});

		m_lineIaTaTextField.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent mouseEvent)
			{
				// Only a single right click opens the copy and paste popup. The point is converted
				// into the field's coordinates before the popup is shown.
				if (SwingUtilities.isRightMouseButton(mouseEvent) && mouseEvent.getClickCount() == 1)
				{
					Point location = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(),
					    m_lineIaTaTextField);

					JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu,
					    m_lineIaTaTextField, location);
				}
			}
		});

		m_lineIaTaLabel.setDisplayedMnemonic('L');
		// setLabelFor makes the mnemonic on this label move focus to the text field.
		m_lineIaTaLabel.setLabelFor(m_lineIaTaTextField);

		m_poolClassNameLabel.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent focusEvent)
			{
				m_poolClassNameTextField.selectAll();
			}
		});

		m_poolClassNameTextField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent keyEvent)
			{
				int keyCode = keyEvent.getKeyCode();
				// Deletions are validated on key release, after the text component has removed the
				// characters.
				if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE)
				{
					validateAndSetPoolClassName(m_poolClassNameTextField.getText());
				}
			}

			public void keyTyped(KeyEvent keyEvent)
			{
				char keyChar = keyEvent.getKeyChar();

				// If this is not a delete or backspace event from
				// a text component, then...
				if (keyChar != KeyEvent.VK_DELETE && keyChar != KeyEvent.VK_BACK_SPACE)
				{
					String poolClassName = m_poolClassNameTextField.getText().toUpperCase();

					// Typed length is limited to 32 characters unless a selection will be
					// replaced; the truncation below keeps the same 32.
					if (JCSAPIGUIConfigUtilities.isValidPoolNameCharacter(keyChar)
					    && (m_poolClassNameTextField.getText().length() < 32 || m_poolClassNameTextField
					        .getSelectedText() != null))
					{
						poolClassName = JCSAPIGUIConfigUtilities.handleKeyTypedEvent(m_poolClassNameTextField, keyEvent);
					}

					else
					{
						keyEvent.consume();
						if (poolClassName.length() > 0
						    && !JCSAPIGUIConfigUtilities.isPoolNameValid(poolClassName, 1, 32))
						{
							poolClassName = JCSAPIGUIConfigUtilities
							    .truncateForValidPoolName(poolClassName, 32);
							m_poolClassNameTextField.setText(poolClassName);
						}
					}

					validateAndSetPoolClassName(poolClassName);

				}
			}
		});

		m_poolClassNameTextField.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent mouseEvent)
			{
				if (SwingUtilities.isRightMouseButton(mouseEvent) && mouseEvent.getClickCount() == 1)
				{
					Point location = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(),
					    m_poolClassNameTextField);

					JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu,
					    m_poolClassNameTextField, location);
				}
			}
		});

		m_poolClassNameLabel.setDisplayedMnemonic('a');
		m_poolClassNameLabel.setLabelFor(m_poolClassNameTextField);

		return m_addressPanel;
	}

	/**
	 * Fills the LNIATA and Pool Class Name fields according to the pooling model of the configuration data.
	 */
	private void initializeAddressPanel()
	{
		// Set the LNIATA or Pool Class Name text fields
		int poolingModel = m_ofepUrlConfigData.getPoolingModel();

		// Pooling model 0 shows the LNIATA, 1 shows the pool class name, and -1 clears both
		// fields. Any other value leaves both fields as they were.
		if (poolingModel == 0)
		{
			m_lineIaTaTextField.setText(m_ofepUrlConfigData.changePoolModelTo_FIXED().getLineIaTa().toUpperCase());

			m_poolClassNameTextField.setEnabled(false);
		}
		else if (poolingModel == 1)
		{
			m_poolClassNameTextField.setText(m_ofepUrlConfigData.changePoolModelTo_POOLED().getPoolClassName()
			    .toUpperCase());

			// The pooled model is shown as LNIATA "000000". This is the same value the LNIATA key
			// handler treats as the trigger for enabling the Pool Class Name field.
			m_lineIaTaTextField.setText("000000");
			m_poolClassNameTextField.setEnabled(true);
		}
		else if (poolingModel == -1)
		{
			m_lineIaTaTextField.setText("");

			m_poolClassNameTextField.setText("");
			m_poolClassNameTextField.setEnabled(false);

			// The colouring after this block runs for every model and overrides this call, so the
			// final colour depends on whether the empty text is a valid LNIATA.
			JCSAPIGUIConfigUtilities.colorComponent(m_lineIaTaLabel, false);
		}

		// Colorize the LNIATA label depending on whether or not the LNIATA is valid
		JCSAPIGUIConfigUtilities.colorComponent(m_lineIaTaLabel, m_lineIaTaTextField.getText().equals(
		    "000000")
		    || JCSAPIGUIConfigUtilities.isLineIaTaStringValid(m_lineIaTaTextField.getText()));
	}

	/**
	 * Internal method which validates the Pool Class name
	 */
	final void validateAndSetPoolClassName(String poolClassName)
	{
		// Every pool class name edit switches the data to the pooled model.
		PoolClassNameModelConfigurationData configData = m_ofepUrlConfigData.changePoolModelTo_POOLED();

		configData.setPoolClassName(poolClassName);

		JCSAPIGUIConfigUtilities.colorComponent(m_poolClassNameLabel, configData.isPoolClassNameValid());

		enableOKButtonOnValidConfigurationData();
	}

	/**
	 * Internal method which validates the LNIATA name
	 */
	final void validateAndSetLineIaTa(String lineIaTa)
	{
		// If the text field has been enabled, then...
		if (m_poolClassNameTextField.isEnabled())
		{
			// Colorize the Pool Class Name label which has been turned
			// on and then disable that text field.
			JCSAPIGUIConfigUtilities.colorComponent(m_poolClassNameLabel, true);
			// Any LNIATA edit leaves pooled mode. When the LNIATA is "000000", the key handler
			// re-enables this field afterwards.
			m_poolClassNameTextField.setEnabled(false);
		}

		// Every LNIATA edit switches the data to the fixed model.
		FixedModelConfigurationData configData = m_ofepUrlConfigData.changePoolModelTo_FIXED();

		configData.setLineIaTa(lineIaTa);

		JCSAPIGUIConfigUtilities.colorComponent(m_lineIaTaLabel, configData.isLineIaTaValid());

		enableOKButtonOnValidConfigurationData();
	}

	/**
	 * Builds the panel with the labels and text fields for the primary and fallback load balancers.
	 */
	private Component getLoadBalancerPanel()
	{
		// Check the load balancer panel, if it already has content return it.
		if (m_loadBalancerPanel == null)
		{
			m_loadBalancerPanel = new JPanel();
		}
		else if (m_loadBalancerPanel.getComponentCount() != 0)
		{
			return m_loadBalancerPanel;
		}

		// Create the grid bag layout manager for the load balancer panel
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		m_loadBalancerPanel.setLayout(gbl);

		// Add the primary load balancer label first
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(0, 20, 5, 20);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_primaryLoadBalancerLabel, gbc);
		m_loadBalancerPanel.add(m_primaryLoadBalancerLabel);

		// Then add the backup load balancer label to the right of the
		// primary load balancer.
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(0, 20, 5, 20);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_fallbackLoadBalancerLabel, gbc);
		m_loadBalancerPanel.add(m_fallbackLoadBalancerLabel);

		// Add the description label above the primary text field
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(5, 20, 5, 20);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_primaryLoadBalancerDescriptionLabel, gbc);
		m_loadBalancerPanel.add(m_primaryLoadBalancerDescriptionLabel);

		// Add the description label above the fallback text field
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(5, 20, 5, 20);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_fallbackLoadBalancerDescriptionLabel, gbc);
		m_loadBalancerPanel.add(m_fallbackLoadBalancerDescriptionLabel);

		// Add the primary load balancer text field below the label
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 20, 0, 20);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_primaryLoadBalancerTextField, gbc);
		m_loadBalancerPanel.add(m_primaryLoadBalancerTextField);
		JCSAPIGUIConfigUtilities.setPreferredSizeForJTextField(m_primaryLoadBalancerTextField, 30, "");

		// And add the fallback load balancer text field below the
		// fallback load balancer label.
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 20, 0, 20);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(m_fallbackLoadBalancerTextField, gbc);
		m_loadBalancerPanel.add(m_fallbackLoadBalancerTextField);
		JCSAPIGUIConfigUtilities.setPreferredSizeForJTextField(m_fallbackLoadBalancerTextField, 30, "");

		// Add mnemonics and listeners
		m_primaryLoadBalancerLabel.setDisplayedMnemonic('P');
		m_primaryLoadBalancerLabel.setLabelFor(m_primaryLoadBalancerTextField);

		m_primaryLoadBalancerLabel.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent focusEvent)
			{
				m_primaryLoadBalancerTextField.selectAll();
			}
		});

		m_primaryLoadBalancerTextField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent keyEvent)
			{
				int keyCode = keyEvent.getKeyCode();
				if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE)
				{
					validateAndSetPrimaryHostName(m_primaryLoadBalancerTextField.getText());
				}
			}

			public void keyTyped(KeyEvent keyEvent)
			{
				char keyChar = keyEvent.getKeyChar();

				// If this is not a delete or backspace event from
				// a text component, then...
				if (keyChar != KeyEvent.VK_DELETE && keyChar != KeyEvent.VK_BACK_SPACE)
				{
					String hostName = m_primaryLoadBalancerTextField.getText().toUpperCase();

					// Typed host names are capped at 255 characters unless a selection will be
					// replaced. The else branch shortens an already invalid name to a valid one.
					if (JCSAPIGUIConfigUtilities.isValidHostNameCharacter(keyChar)
					    && (m_primaryLoadBalancerTextField.getText().length() < 255 || m_primaryLoadBalancerTextField
					        .getSelectedText() != null))
					{
						hostName = JCSAPIGUIConfigUtilities.handleKeyTypedEvent(m_primaryLoadBalancerTextField,
						    keyEvent);
					}

					else
					{
						keyEvent.consume();
						if (hostName.length() > 0 && !JCSAPIGUIConfigUtilities.isValidHostDNSName(hostName))
						{
							hostName = JCSAPIGUIConfigUtilities.truncateForValidHostDNSName(hostName);
							m_primaryLoadBalancerTextField.setText(hostName);
						}
					}

					validateAndSetPrimaryHostName(hostName);

				}
			}
		});

		m_primaryLoadBalancerTextField.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent mouseEvent)
			{
				if (SwingUtilities.isRightMouseButton(mouseEvent) && mouseEvent.getClickCount() == 1)
				{
					Point location = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(),
					    m_primaryLoadBalancerTextField);

					JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu,
					    m_primaryLoadBalancerTextField, location);
				}
			}
		});

		m_fallbackLoadBalancerLabel.setDisplayedMnemonic('k');
		m_fallbackLoadBalancerLabel.setLabelFor(m_fallbackLoadBalancerTextField);

		m_fallbackLoadBalancerTextField.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent focusEvent)
			{
				m_fallbackLoadBalancerTextField.selectAll();
			}
		});

		m_fallbackLoadBalancerTextField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent keyEvent)
			{
				int keyCode = keyEvent.getKeyCode();
				if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE)
				{
					validateAndSetFallBackHostName(m_fallbackLoadBalancerTextField.getText());
				}
			}

			public void keyTyped(KeyEvent keyEvent)
			{
				char keyChar = keyEvent.getKeyChar();

				// If this is not a delete or backspace event from
				// a text component, then...
				if (keyChar != KeyEvent.VK_DELETE && keyChar != KeyEvent.VK_BACK_SPACE)
				{
					String hostName = m_fallbackLoadBalancerTextField.getText().toUpperCase();

					if (JCSAPIGUIConfigUtilities.isValidHostNameCharacter(keyChar)
					    && (m_fallbackLoadBalancerTextField.getText().length() < 255 || m_fallbackLoadBalancerTextField
					        .getSelectedText() != null))
					{
						hostName = JCSAPIGUIConfigUtilities.handleKeyTypedEvent(m_fallbackLoadBalancerTextField,
						    keyEvent);
					}

					else
					{
						keyEvent.consume();
						if (hostName.length() > 0 && !JCSAPIGUIConfigUtilities.isValidHostDNSName(hostName))
						{
							hostName = JCSAPIGUIConfigUtilities.truncateForValidHostDNSName(hostName);
							m_fallbackLoadBalancerTextField.setText(hostName);
						}
					}

					validateAndSetFallBackHostName(hostName);

				}
			}
		});

		m_fallbackLoadBalancerTextField.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent mouseEvent)
			{
				if (SwingUtilities.isRightMouseButton(mouseEvent) && mouseEvent.getClickCount() == 1)
				{
					Point location = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(),
					    m_fallbackLoadBalancerTextField);

					JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu,
					    m_fallbackLoadBalancerTextField, location);
				}
			}
		});

		return m_loadBalancerPanel;
	}

	/**
	 * Fills the load balancer text fields from the configuration data and validates them.
	 */
	private void initializeLoadBalancerHostNames()
	{
		// Set the text fields for the load balancers.
		m_primaryLoadBalancerTextField.setText(m_ofepUrlConfigData.getPrimaryHostName().toUpperCase());

		m_fallbackLoadBalancerTextField.setText(m_ofepUrlConfigData.getFallbackHostName().toUpperCase());

		// Validate the host names for the two text fields made above.
		validateAndSetPrimaryHostName(m_primaryLoadBalancerTextField.getText());

		validateAndSetFallBackHostName(m_fallbackLoadBalancerTextField.getText());
	}

	/**
	 * Internal method which stores and validates the primary load balancer host name
	 */
	final void validateAndSetPrimaryHostName(String primaryHostName)
	{
		m_ofepUrlConfigData.setPrimaryHostName(primaryHostName);

		// Both the heading label and the description label are coloured, so the whole primary
		// column shows whether the name is valid.
		JCSAPIGUIConfigUtilities.colorComponent(m_primaryLoadBalancerLabel, m_ofepUrlConfigData.isPrimaryHostNameValid());
		JCSAPIGUIConfigUtilities.colorComponent(m_primaryLoadBalancerDescriptionLabel,
		    m_ofepUrlConfigData.isPrimaryHostNameValid());

		enableOKButtonOnValidConfigurationData();
	}

	/**
	 * Internal method which stores and validates the fallback load balancer host name
	 */
	final void validateAndSetFallBackHostName(String fallbackHostName)
	{
		m_ofepUrlConfigData.setFallbackHostName(fallbackHostName);

		JCSAPIGUIConfigUtilities.colorComponent(m_fallbackLoadBalancerLabel,
		    m_ofepUrlConfigData.isFallBackHostNameValid());
		JCSAPIGUIConfigUtilities.colorComponent(m_fallbackLoadBalancerDescriptionLabel,
		    m_ofepUrlConfigData.isFallBackHostNameValid());

		enableOKButtonOnValidConfigurationData();
	}

	/**
	 * Builds the "Advanced Options" panel.
	 */
	private Component getAdvancedOptionsPanel()
	{
		// Check the advanced options panel, if it already has content return it.
		if (m_advancedOptionsPanel == null)
		{
			m_advancedOptionsPanel = new JPanel();
		}
		else if (m_advancedOptionsPanel.getComponentCount() != 0)
		{
			return m_advancedOptionsPanel;
		}

		// Set the border with title for the advanced options panel
		m_advancedOptionsPanel.setBorder(BorderFactory.createTitledBorder("Advanced Options"));

		// Finally return the advanced options panel.
		return m_advancedOptionsPanel;
	}

	/**
	 * A private method which returns the logging configuration panel for this UrlConfigurator.
	 * 
	 */
	private Component getLogConfigurationPanel()
	{
		// If the logging configuration panel is null, create a new one.
		if (m_logConfigurationPanel == null)
		{
			m_logConfigurationPanel = new LogConfigurationPanel(this, getUrlConfigurationData()
			    .getJCSAPIConfigurationData().getLogConfigurationData());
		}

		// Finally, return the panel.
		return m_logConfigurationPanel;
	}

	/**
	 * Buttons panel containing the OK, Cancel and Advanced buttons
	 */
	private Component getButtonsPanel()
	{
		// Check the buttons panel and return if necessary
		if (m_buttonsPanel == null)
		{
			m_buttonsPanel = new JPanel();
		}
		else if (m_buttonsPanel.getComponentCount() != 0)
		{
			return m_buttonsPanel;
		}

		// Create and define a panel for the buttons
		JPanel buttonsGridPanel = new JPanel();
		// A one-row GridLayout gives the three buttons equal widths with a 15-pixel gap. The glue
		// on each side keeps the group centred.
		buttonsGridPanel.setLayout(new GridLayout(1, 3, 15, 15));
		buttonsGridPanel.add(m_okButton);
		buttonsGridPanel.add(m_cancelButton);
		buttonsGridPanel.add(m_advancedButton);

		// Set the layout of the buttons panel to box layout and add
		// horizontal glue before and after putting the buttons panel there.
		m_buttonsPanel.setLayout(new BoxLayout(m_buttonsPanel, BoxLayout.X_AXIS));
		m_buttonsPanel.add(Box.createHorizontalGlue());
		m_buttonsPanel.add(buttonsGridPanel);
		m_buttonsPanel.add(Box.createHorizontalGlue());

		m_okButton.setMnemonic('O');
		m_cancelButton.setMnemonic('C');
		m_advancedButton.setMnemonic('A');

		// This is overridden at once by enableOKButtonOnValidConfigurationData below. OK is
		// enabled only when the data is valid.
		m_okButton.setEnabled(true);
		// With Advanced disabled, nothing shown here can make the Advanced Options panel visible.
		m_advancedButton.setEnabled(false);

		// Add action listeners
		m_okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Backup the url configuration data
				m_bk_ofepUrlConfigurationData = (OFEPUrlConfigurationData) m_ofepUrlConfigData.clone();

				m_urlCongiurationCode = 1;
				// This hides the modal dialog, which lets the blocking setVisible(true) call in
				// the caller return.
				setVisible(false);
			}
		});

		m_cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{

				// Restore the original configuration data and cancel
				m_ofepUrlConfigData = (OFEPUrlConfigurationData) m_bk_ofepUrlConfigurationData.clone();

				m_urlCongiurationCode = 0;
				setVisible(false);
			}
		});

		// Enable OK button if makes sense
		enableOKButtonOnValidConfigurationData();

		// Finally at the end, return the buttons panel.
		return m_buttonsPanel;
	}

	/**
	 * Method determines if OK button should be enabled or disabled. The rules for deciding are based on configuration
	 * data.
	 */
	private void enableOKButtonOnValidConfigurationData()
	{
		// Every validate method and every show ends here, so OK always reflects the state of the
		// data after the last edit.
		if (m_ofepUrlConfigData.hasValidConfiguration())
		{
			m_okButton.setEnabled(true);
		}
		else
		{
			m_okButton.setEnabled(false);
		}
	}

	/**
	 * Validates and re-centres the dialog before painting it.
	 */
	public void paint(Graphics g)
	{
		// Validate the dialog
		validate();

		// Centre the dialog on the host screen
		JCSAPIGUIConfigUtilities.centerComponent(this, false);

		// Paint
		super.paint(g);
	}

	/**
	 * Method main.
	 * 
	 * @param args String[]
	 */
	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			// If the system look and feel fails, the error is only printed and the default look
			// and feel is used.
			System.err.println(e.getMessage());
		}

		// All-null arguments give a data object built from a null URL, with the logging panel
		// shown.
		UrlConfigurator ofepUrlConfiguratorDialog = new OFEPUrlConfiguratorDialog(null, null, null);

		ofepUrlConfiguratorDialog.setVisible(true);
		// setVisible(true) blocked until the dialog was closed, so it is safe to dispose of it
		// here.
		ofepUrlConfiguratorDialog.dispose();
	}
}
