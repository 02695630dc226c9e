package com.zendanix.jsapi.config;

import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;
import com.zendanix.jsapi.util.JCSAPIUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class is a generic URL configuration dialog
 */
public class JCSAPIUrlConfigurator extends JFrame
{
	private static final long serialVersionUID = -8722332964627019440L;
	public static final String DIALOG_TITLE = "JCSAPI URL Configurator";
	public static final String HIDE_LOGGING_PANEL_PROPERTY = "HIDELOGGINGPANEL";
	
	private String m_dialogTitle = DIALOG_TITLE;
	private String m_urlProperty = "jcsapiURL";
	private String m_urlPropertiesFile;
	private boolean m_hideLoggingPanel = false;
	
	private String m_currentDriver = null;
	/**
	 * Kept when jsapi.properties gives no non-empty driver list.
	 */
	private String[] m_driverList = JCSAPIConfigurationData.DEFAULT_SERVICE_PROVIDERS_LIST;
	/**
	 * Keys are provider names in lower case; values are the texts from each dialog class's
	 * getDescription.
	 */
	private Hashtable m_driverDescriptions = new Hashtable();
	/**
	 * Caches each built configurator under its lower-case provider name, so a provider's dialog is
	 * created at most once.
	 */
	private Hashtable m_urlConfiguratorTable = new Hashtable();
	/**
	 * Set after a configurator reports a completed configuration; cleared by OK or Cancel.
	 */
	private UrlConfigurationData m_urlConfigurationData = null;
	
    private JPanel m_contentPanel = null;
	private JPanel m_plainContentPanel = null;
	private JScrollPane m_scrollPanel = null;
	private JPanel m_informationLabelPanel = null;
	private JPanel m_connectionTypePanel = null;
	JList m_serviceProviderListBox = null;
	private JPanel m_listItemDescriptionPanel = null;
	private JPanel m_configureConnectionButtonPanel = null;
	private JPanel m_buttonsPanel = null;
	private JTextField m_listItemDescriptionTextField = null;
	private final JButton m_okButton = new JButton("OK");
	private final JButton m_cancelButton = new JButton("Cancel");
	
    /**
     * Creates a new instance of JCSAPIUrlConfigurator
     * @param args string array of arguments.
     */
    public JCSAPIUrlConfigurator(String[] args)
    {
    	initialize(args);
    }
    
    /**
     * This is the initialization procedure for th URL configuration dialog. At this
     * point the execution parameters will be parsed, making it possible to load the 
     * user interface. In addition, the application service provider list will be
     * obtained and the corresponding description message will be retrieved.
     * @param args string array of arguments
     */
    private void initialize(String[] args)
    {
    	// The order matters: the driver list from jsapi.properties must be loaded before
    	// descriptions are looked up for it, and both must exist before the list box and
    	// description field are built.
    	loadArguments(args);
    	loadJSAPIProperties();
    	loadDriverDescriptions();
    	buildAndLayoutAllComponents();
    }
    
    /**
     * Sets from the application executable parameters (from command line)
     * the application settings:
     * args[0] = URL Properties File Name
     * args[1] = URLProperty, the property name
     * args[2] = DialogTitle, the title of the dialog
     * args[3] = HIDELOGGINGPANEL, indicates if the logging panel should be hided
     * @param args string array of arguments
     */
    private void loadArguments(String[] args)
    {
    	String argumentValue = null;
     	// The counter starts at 1 so that each case matches the argument position; arguments after
     	// the fourth are ignored and missing ones keep the field defaults.
     	for(int i = 1; i <= args.length; i++)
     	{
     		argumentValue = args[i-1].trim();
     		switch(i)
     		{
     			case 1: m_urlPropertiesFile = argumentValue; break;
     			case 2: m_urlProperty = argumentValue; break;
     			case 3: m_dialogTitle = argumentValue; break;
     			// The logging panel is hidden only when the fourth argument is the word
     			// HIDELOGGINGPANEL in any letter case; any other value leaves it shown.
     			case 4: m_hideLoggingPanel = argumentValue.equalsIgnoreCase(HIDE_LOGGING_PANEL_PROPERTY); break;
     		}
     	}
    }
    
	/**
	 * Loads the configuration parameters for JCSAPI. Basically parameter
	 *: CurrentDriver=<last selected driver> and DriverList=<application service providers list>
	 * are retrieved from jsapi.properties file
	 */
    private void loadJSAPIProperties()
    {
    	Properties jsapiProps = JCSAPIUtilities.loadProperties("jsapi.properties");
    	if((jsapiProps != null) && (jsapiProps.size() > 0))
    	{
    		String drivers = jsapiProps.getProperty(JCSAPIConfigurationData.DRIVER_LIST_PROPERTY_NAME);
    		if(drivers != null)
    		{
    			// The names are upper-cased here and lower-cased on save, so the list round-trips
    			// through the file; the delimiters passed to the split are ';' and ','.
    			drivers = drivers.trim().toUpperCase();
    			if(drivers.length() > 0)
    			{
    				String[] driversList = JCSAPIGUIConfigUtilities.splitString(drivers, ";,", true);
    				// An empty split result keeps the default provider list.
    				if((driversList != null) && (driversList.length > 0))
    				{
    					m_driverList = driversList;
    				}
    			}
    		}
    		
    		// This value is stored in lower case, so every later comparison with list entries
    		// ignores case.
    		m_currentDriver = jsapiProps.getProperty(JCSAPIConfigurationData.CURRENT_DRIVER_NAME_PROPERTY_NAME);
    	}
    }
    
    /**
     * Loads < key, value > entries in a hashtable, where each key is the
     * application service provider name (in lower case) and the value is
     * the text description related to the service provider.
     * The text description is retrieved using reflection! For each service
     * provider a dialog class is found by calculating the dialog name. In this
     * way is not necessary to create a dialog object that presents the URL 
     * configuration dialog.
     * An example:
     * 		for TEST service provider
     * 		the class name will be com.zendanix.jsapi.test.config.TESTUrlConfiguratorDialog
     * 		and its static getDescription() method is invoked
     */
    private void loadDriverDescriptions()
    {
    	if((m_driverList != null) && (m_driverList.length > 0))
    	{
    		String description = null;
    		for(int i = 0; i < m_driverList.length; i++)
    		{
    			try
    			{
    				// Keys are lower case, so a provider listed twice, in any case, is looked up
    				// only once.
    				if(!m_driverDescriptions.containsKey(m_driverList[i].toLowerCase()))
    				{
	    				String clsName = new StringBuffer().append("com.zendanix.jsapi.")
	    							.append(m_driverList[i].toLowerCase())
	    							.append(".config.")
	    							.append(m_driverList[i].toUpperCase())
	    							.append("UrlConfiguratorDialog")
	    							.toString();
	    				Class cls = Class.forName(clsName);
	    				// getDescription must be a static method with no parameters returning a
	    				// String, because it is invoked with a null target; otherwise the call
	    				// throws and that provider simply has no description.
	    				description = (String)cls.getDeclaredMethod("getDescription", (Class[])null).invoke(null, (Object[])null);
	    				m_driverDescriptions.put(m_driverList[i].toLowerCase(), description);
    				}
    			}
    			catch(Exception e)
    			{
    				System.err.println(e.getMessage());
    			}
    		}
    	}
    }

    /**
     * Sets dialog properties and adds components to dialog
     */
	private void buildAndLayoutAllComponents()
	{
		setTitle(m_dialogTitle);
		
		try
		{
			// getResource resolves the icon relative to this class's package; if it is missing,
			// the resulting exception is ignored and the frame keeps its default icon.
			ImageIcon image = new ImageIcon(JCSAPIUrlConfigurator.class.getResource("favicon.png"));
			setIconImage(image.getImage());
		}
		catch(Exception ignore) {}
        
		// A content panel that already has children means the dialog was built before, so nothing
		// is rebuilt.
		if(m_contentPanel == null)
		{
			m_contentPanel = new JPanel();
		}
		else
		{
			if(m_contentPanel.getComponentCount() != 0)
			{
				return;
			}
		}
		
		setContentPane(m_contentPanel);
		setSize(518, 356);
		setResizable(false);
		m_contentPanel.setLayout(new BorderLayout());
	    m_contentPanel.add(getAllComponentsScrollPanel(), BorderLayout.CENTER);
	    
	    JCSAPIGUIConfigUtilities.centerComponent(this, true);
		// Closing the window calls the overridden dispose, which also disposes every cached
		// configurator.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	
	/**
	 * The JScrollPanel is created and a plain content panel is created.
	 * Two major panels are added to the plain panel: the first is the connectionTypePanel
	 * and the second is the buttonsPanel
	 * @return the JScrollPanel containing all the GUI components
	 */
	private Component getAllComponentsScrollPanel()
	{
		// A JScrollPane always holds its viewport and scroll bars as children, so once created it
		// is returned unchanged.
		if(m_scrollPanel != null)
		{
			if(m_scrollPanel.getComponentCount() != 0)
			{
				return m_scrollPanel;
			}
		}
		
		m_plainContentPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        m_plainContentPanel.setLayout(gbl);
        Component component = getConnectionTypePanel();
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(5, 0, 5, 0);
        gbc.fill = GridBagConstraints.BOTH;
        
        gbl.setConstraints(component, gbc);
        m_plainContentPanel.add(component);
	    
	    component = getButtonsPanel();
	    
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(10, 0, 10, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbl.setConstraints(component, gbc);
        m_plainContentPanel.add(component);
		m_scrollPanel = new JScrollPane(m_plainContentPanel);
		return (Component)m_scrollPanel;
	}
	
	/**
	 * The connection types panel contains an information panel for the URL connection configuration,
	 * a list box where all the application service provider names are specified, an information
	 * panel for the item description (once the service provider is clicked), a "Configure Connection"
	 * button panel.
	 * @return the connection types panel GUI component
	 */
	private Component getConnectionTypePanel()
	{
		if(m_connectionTypePanel == null)
		{
			m_connectionTypePanel = new JPanel();
		}
		else
		{
			if(m_connectionTypePanel.getComponentCount() != 0)
			{
				return m_connectionTypePanel;
			}
		}
		
		m_connectionTypePanel.setBorder(BorderFactory.createTitledBorder("Connection Type"));
		GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        m_connectionTypePanel.setLayout(gbl);    
        Component component = null;
        component = getInformationLabelPanel();
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(0, 5, 10, 5);
        gbc.fill = GridBagConstraints.BOTH;
        
        gbl.setConstraints(component, gbc);
        m_connectionTypePanel.add(component);
	    
		JLabel serviceProviderLabel = new JLabel("Service Provider:");
		
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(0, 5, 10, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbl.setConstraints(serviceProviderLabel, gbc);
        m_connectionTypePanel.add(serviceProviderLabel);
	    
	    // The list box shows m_driverList as loaded, so the row index matches the array index used
	    // by setCurrentDriver.
	    m_serviceProviderListBox = new JList(m_driverList);
		
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(0, 0, 10, 45);
        gbc.fill = GridBagConstraints.BOTH;
        
		final JScrollPane listScrollPanel = new JScrollPane(m_serviceProviderListBox);
		listScrollPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        gbl.setConstraints(listScrollPanel, gbc);
        m_connectionTypePanel.add(listScrollPanel);
	    // The scrolled list is sized to show four rows at a time.
	    m_serviceProviderListBox.setVisibleRowCount(4);
	    
		component = getListItemDescriptionPanel();
        
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(0, 5, 10, 5);
        gbc.fill = GridBagConstraints.BOTH;
        
        gbl.setConstraints(component, gbc);
        m_connectionTypePanel.add(component);
	    
		component = getConfigureConnectionButtonPanel();
        
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(0, 5, 10, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        
        gbl.setConstraints(component, gbc);
        m_connectionTypePanel.add(component);
	    
		serviceProviderLabel.setDisplayedMnemonic('S');
		serviceProviderLabel.setLabelFor(m_serviceProviderListBox);
		m_serviceProviderListBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_serviceProviderListBox.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent event)
			{
				// A double click opens the configurator for the provider just selected, the same
				// as the Configure Connection button.
				if(event.getClickCount() == 2)
				{
					String serviceProviderName = m_serviceProviderListBox.getSelectedValue().toString();
					configureUrl(serviceProviderName);
				}
			}
		});
		
		m_serviceProviderListBox.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent event)
			{
				// The description table is keyed in lower case, so the selected name is
				// lower-cased before lookup.
				String selctedValue = m_serviceProviderListBox.getSelectedValue().toString().toLowerCase();
				String description = (String)m_driverDescriptions.get(selctedValue);
				m_listItemDescriptionTextField.setText(description);
				// OK is enabled only while the selected row is the last configured driver;
				// choosing another provider disables OK until that provider has been configured.
				if((m_currentDriver != null) && (selctedValue.equalsIgnoreCase(m_currentDriver)))
				{
					m_okButton.setEnabled(true);
				}
				else
				{
					m_okButton.setEnabled(false);
				}
			}
		});
		
		// The selection listener is already registered, so selecting the current driver here also
		// fires valueChanged.
		setCurrentDriver(m_currentDriver);
		
		// When the stored driver was found in the list, its description is shown as soon as the
		// dialog opens.
		if(m_serviceProviderListBox.getSelectedIndex() != -1)
		{
			m_listItemDescriptionTextField.setText((String)m_driverDescriptions.get(m_serviceProviderListBox.getSelectedValue().toString().toLowerCase()));
		}
		
		return m_connectionTypePanel;
	}
	
	/**
	 * The information panel specifies some informtion about the URL configuration procedure.
	 * @return the information label panel GUI component
	 */
	private Component getInformationLabelPanel()
	{
		if(m_informationLabelPanel == null)
		{
			m_informationLabelPanel = new JPanel();
		}
		else
		{
			if(m_informationLabelPanel.getComponentCount() != 0)
			{
				return m_informationLabelPanel;
			}
		}
		
		GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        m_informationLabelPanel.setLayout(gbl);            
		JLabel informationLabel1 = new JLabel("This determines how the device will connect to the remote host. Select the service");
		
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(0, 20, 0, 20);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbl.setConstraints(informationLabel1, gbc);
        m_informationLabelPanel.add(informationLabel1);
	    
		JLabel informationLabel2 = new JLabel("provider you want, and press the 'Configure Connection'  button to set the LNIATA.");
		
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(0, 20, 0, 20);
        gbc.fill = GridBagConstraints.BOTH;
        
        gbl.setConstraints(informationLabel2, gbc);
        m_informationLabelPanel.add(informationLabel2);
		
		return m_informationLabelPanel;
	}
	
	/**
	 * The list item description panel displays the text description of the selected
	 * (clicked) service provider name.
	 * @return the list item description panel GUI component
	 */
	private Component getListItemDescriptionPanel()
	{
		if(m_listItemDescriptionPanel == null)
		{
			m_listItemDescriptionPanel = new JPanel();
		}
		else
		{
			if(m_buttonsPanel.getComponentCount() != 0)
			{
				return m_listItemDescriptionPanel;
			}
		}
		
		m_listItemDescriptionPanel.setBorder(BorderFactory.createTitledBorder("Description"));
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        m_listItemDescriptionPanel.setLayout(gbl);  
		m_listItemDescriptionTextField = new JTextField("");
		m_listItemDescriptionTextField.setEditable(false);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 5, 5, 5);
        gbc.fill = GridBagConstraints.BOTH;
        
        gbl.setConstraints(m_listItemDescriptionTextField, gbc);
        m_listItemDescriptionPanel.add(m_listItemDescriptionTextField);
        m_listItemDescriptionTextField.setBorder(BorderFactory.createLoweredBevelBorder());
        
		return m_listItemDescriptionPanel; 							
	}
	
	/**
	 * The configure connection button panel allows to specify on which service provider
	 * the URL configuration should apply.
	 * @return the configure connection component
	 */
	private Component getConfigureConnectionButtonPanel()
	{
		if(m_configureConnectionButtonPanel == null)
		{
			m_configureConnectionButtonPanel = new JPanel();
		}
		else
		{
			if(m_configureConnectionButtonPanel.getComponentCount() != 0)
			{
				return m_configureConnectionButtonPanel;
			}
		}
		
		GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        m_configureConnectionButtonPanel.setLayout(gbl);  
		final JButton configureConnectionButton = new JButton("Configure Connection");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        // The 175 pixel left inset pushes the button toward the right edge of the panel.
        gbc.insets = new Insets(0, 175, 0, 10);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbl.setConstraints(configureConnectionButton, gbc);
        m_configureConnectionButtonPanel.add(configureConnectionButton);
		
		configureConnectionButton.setMnemonic('n');
		configureConnectionButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object protocol = m_serviceProviderListBox.getSelectedValue();
				if((protocol != null) && (protocol.toString().length() > 0))
				{
					configureUrl(protocol.toString());
				}
			}
		});
		
		return m_configureConnectionButtonPanel;
	}
	
	/**
	 * The buttons panel is collapsed to two buttons: OK button and Cancel button.
	 * OK button: in case of URL configuration the session URL is written to the URL
	 * properties file and the configuration data is saved through
	 * UrlConfigurationData.saveConfigurationData().
	 * The last configured application service provider is saved, in lower case, in 
	 * jsapi.properties file together with the service provider list.
	 * Cancel button: closes the dialog window.
	 * @return the buttons panel GUI component
	 */
	private Component getButtonsPanel()
	{
		if(m_buttonsPanel == null)
		{
			m_buttonsPanel = new JPanel();
		}
		else
		{
			if(m_buttonsPanel.getComponentCount() != 0)
			{
				return m_buttonsPanel;
			}
		}
		
		JPanel buttonsGridPanel = new JPanel();
		// With a non-zero row count GridLayout ignores the column count, so the two buttons share
		// one row at equal width with a 45 pixel gap.
		buttonsGridPanel.setLayout(new GridLayout(1, 3, 45, 15));
		buttonsGridPanel.add(m_okButton);
		buttonsGridPanel.add(m_cancelButton);
		
		m_buttonsPanel.setLayout(new BoxLayout(m_buttonsPanel, BoxLayout.X_AXIS));
		// Glue on both sides keeps the button grid centred horizontally.
		m_buttonsPanel.add(Box.createHorizontalGlue());
		m_buttonsPanel.add(buttonsGridPanel);
		m_buttonsPanel.add(Box.createHorizontalGlue());
		
		m_okButton.setMnemonic('O');
		m_cancelButton.setMnemonic('C');
		m_okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// The URL is written only when a configuration completed since the last OK or
				// Cancel; the data is cleared afterwards so it is not written twice.
				if(m_urlConfigurationData != null)
				{
					writeUrl(m_urlConfigurationData.toSessionURL());
					m_urlConfigurationData.saveConfigurationData();
					m_urlConfigurationData = null;
				}
				
				// The provider settings are saved on every OK, even when nothing was configured.
				saveJSAPIProperties();
				setVisible(false);
				dispose();
			}
		});
		
	    m_cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Cancel drops any pending configuration, so neither the URL file nor
				// jsapi.properties is written.
				m_urlConfigurationData = null;
				setVisible(false);
				dispose();
			}
		});
	    
	    return m_buttonsPanel;
	}
	
	/**
	 * Selects the appropriate element from list box and enable the OK button
	 * in order to allow storing the configuration data
	 * @param currentDriver string containing the current application service provider
	 */
	private void setCurrentDriver(String currentDriver)
	{
		// Names match regardless of case; a name not found in the list returns without changing
		// m_currentDriver or the OK button state.
		if(currentDriver != null)
		{
			for(int i = 0; i < m_driverList.length; i++)
			{
				if(m_driverList[i].equalsIgnoreCase(currentDriver))
				{
					m_serviceProviderListBox.setSelectedIndex(i);
					m_okButton.setEnabled(true);
					m_currentDriver = currentDriver;
					return;
				}
			}
			
			return;
		}
		
		// A null driver clears the stored driver and disables OK.
		m_currentDriver = null;
		m_okButton.setEnabled(false);
	}
	
	/**
	 * Gets or builds (if not already built) a see UrlConfigurator object
	 * for a particular service provider.
	 * @param serviceProvider string corresponding with service provider name
	 */
	final void configureUrl(String serviceProvider)
	{
		// Validation uses the configured list, so a listed provider without a dialog is reported
		// as not available.
		if(isServiceProviderNameValid(serviceProvider))
		{
			// The name is normalised to lower case so the cache key is the same for any spelling.
			serviceProvider = serviceProvider.trim().toLowerCase();
			
			UrlConfigurator configurator = null;
			if((m_urlConfiguratorTable.size() > 0) && (m_urlConfiguratorTable.containsKey(serviceProvider)))
			{
				configurator = (UrlConfigurator)m_urlConfiguratorTable.get(serviceProvider);
			}
			else
			{
				configurator = loadConfiguratorDynamically(serviceProvider);
				if(configurator != null)
				{
					m_urlConfiguratorTable.put(serviceProvider, configurator);
				}
			}
			
			if(configurator != null)
			{
				configurator.setVisible(true);
				//if configuration was performed
				if(configurator.getURLConfiguratorStatusCode() == 1)
				{
					//get newly configured data for current service provider
					m_urlConfigurationData = configurator.getUrlConfigurationData();
					if(m_urlConfigurationData != null)
					{
						// This selects the matching row and enables OK; because matching ignores
						// case, upper-casing does not change which row is found.
						setCurrentDriver(m_urlConfigurationData.getSubProtocol().toUpperCase());
					}
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this,
							new StringBuffer().append("Configurator for:<")
												.append(serviceProvider.toUpperCase())
												.append("> is not available")
												.toString(),
							"JCSAPI URL Configurator",
							JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Loads dynamically, using reflection, a class for a particular service
	 * provider. Once the class is loaded, a UrlConfigurator object is built
	 * using this class and the object parameters (parent frame, calculated url, boolean)
	 * @param serviceProvider string representing the service provider name
	 * @return the UrlConfigurator object
	 */
	private UrlConfigurator loadConfiguratorDynamically(String serviceProvider)
	{
		UrlConfigurator configurator = null; 
		
		try
        {
			String clsName = new StringBuffer().append("com.zendanix.jsapi.")
								.append(serviceProvider.toLowerCase())
								.append(".config.")
								.append(serviceProvider.toUpperCase())
								.append("UrlConfiguratorDialog").toString();
			Class classObject = Class.forName(clsName);
			if(classObject != null)
			{
				// constructor taking the parent frame, the URL and the hide logging panel flag
		    	Constructor constructor = classObject.getConstructor(new Class[] {Frame.class, String.class, Boolean.class});
		    	
				Properties urlProperties = JCSAPIUtilities.loadProperties(m_urlPropertiesFile);
		    	String url = urlProperties.getProperty(m_urlProperty);
		    	configurator = (UrlConfigurator)constructor.newInstance(new Object[] {this, url, new Boolean(m_hideLoggingPanel)});
			} 
			
        }
        catch(Exception e)
        {
            System.err.println(e.getMessage());
        }
        
        return configurator;
	}
	
	/**
	 * Checks if a service provider is in the configured list of service providers (m_driverList)
	 * @param serviceProviderName string representing the location where the service provider name should be found
	 * @return true or false
	 */
	private boolean isServiceProviderNameValid(String serviceProviderName)
	{
		boolean isValid = false;
		// A null or blank name is never valid; the match ignores case and surrounding spaces.
		if((serviceProviderName != null) && (serviceProviderName.trim().length() > 0))
		{
			serviceProviderName = serviceProviderName.trim();
			for(int i = 0; !(isValid) && (i < m_driverList.length); i++)
			{
				if(m_driverList[i].equalsIgnoreCase(serviceProviderName))
				{
					isValid = true;
				}
			}
		}
		
		return isValid;
	}
	
	/**
	 * Writes/stores the provided URL to a properties file, or prints it
	 * when no properties file was specified
	 * @param url string containing the URL
	 */
	private void writeUrl(String url)
	{
		Properties urlProperties = JCSAPIUtilities.loadProperties(m_urlPropertiesFile);
		urlProperties.put(m_urlProperty, url);
		// A null or empty file name means the URL goes to standard output instead of being saved.
		if((m_urlPropertiesFile == null) || (m_urlPropertiesFile.equals("")))
		{
			System.out.println(url);
		}
		else
		{
			JCSAPIUtilities.saveProperties(urlProperties, m_urlPropertiesFile, true, true);
		}
	}
	
	/**
	 * Saves JCSAPI properties to jsapi.properties file for
	 * 1. last selected/configured service provider in lower case format (<last_driver>)
	 * 2. updated service list file names (<driver_list>)
	 */
	private void saveJSAPIProperties()
	{
		// Only the current driver and the driver list are put into this new Properties object.
		Properties properties = new Properties();
		if(m_currentDriver != null)
		{
			// With no current driver, the current-driver key is left out entirely.
			properties.put(JCSAPIConfigurationData.CURRENT_DRIVER_NAME_PROPERTY_NAME, m_currentDriver.toLowerCase());
		}
		
		StringBuffer buffer = new StringBuffer();
		// The list is joined in lower case with ';' and no trailing separator, for example
		// {"TEST", "ABC"} becomes "test;abc".
		for(int i = 0; i < m_driverList.length; i++)
		{
			buffer.append(m_driverList[i].toLowerCase());
			if((i+1) < m_driverList.length)
			{
				buffer.append(';');
			}
		}
		
		properties.put(JCSAPIConfigurationData.DRIVER_LIST_PROPERTY_NAME, buffer.toString());
		JCSAPIUtilities.saveProperties(properties, "jsapi.properties", true, true);
	}
	
	/**
	 * Disposes all UrlConfigurator objects that were built
	 */
    public void dispose()
	{
    	// Each cached configurator is disposed and the table cleared, so a second dispose call
    	// does not dispose them again.
    	UrlConfigurator configurator = null;
    	Enumeration keys = m_urlConfiguratorTable.keys();
    	while(keys.hasMoreElements())
		{
    		configurator = (UrlConfigurator)m_urlConfiguratorTable.get(keys.nextElement());
    		configurator.dispose();
		}
    	
    	m_urlConfiguratorTable.clear();
    	super.dispose();
	}
    
    public static void main(String[] args)
    {
    	try
        {
    		// The look and feel is set before any component is created, so the whole dialog uses
    		// it.
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e)
        {
        	System.err.println(e.getMessage());
        }
    	 
    	JCSAPIUrlConfigurator configurator = new JCSAPIUrlConfigurator(args);
		configurator.setVisible(true);
    }
}
