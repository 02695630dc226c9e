package com.zendanix.jsapi.config;

import com.zendanix.jsapi.util.CustomFileFilterForJFileChooser;
import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;
import com.zendanix.jsapi.util.JTextComponentPopupMenu;

import java.awt.Component;
import java.awt.Dimension;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Provides a panel that has a collection of components to view/manage 
 * the {@link com.zendanix.jsapi.config.LogConfigurationData } class.
 * 
 */
public final class LogConfigurationPanel extends JPanel
{
	private static final long serialVersionUID = -5556208468224563094L;
    /**
     * The data object associated with this class. Initialized with null.
     */
    LogConfigurationData m_logConfigurationData = null;
    /**
     * Panel object containing components for Built In Logging.
     */
    private JPanel m_builtInLogConfigurationPanel = null;
    /**
     * File chooser object used in Logging option fields. 
     */
    private JFileChooser m_fileChooser = new JFileChooser();
    /**
     * Custom file filter for the JFileChooser to filter .log files
     */
    private CustomFileFilterForJFileChooser m_builtInLogFileFilter = null;
    /**
     * Panel object containing components for Log4J Logging.
     */
    private JPanel m_log4jLogConfigurationPanel = null;
    /**
     * Custom file filter for the JFileChooser to filter .properties files
     */
    private CustomFileFilterForJFileChooser m_log4jLogPropertiesFileFilter = null;
    /**
     * Component that has a collection of items to display when a member component is right clicked.
     */
    JTextComponentPopupMenu m_textComponentPopupMenu = null;
    /**
     * Option button for built in logging 
     */
    private final JRadioButton m_builtInLogConfigurationRadioButton = new JRadioButton("Built in Logging");
    /**
     * Option button for log4j Logging 
     */
    private final JRadioButton m_log4jLogConfigurationRadioButton = new JRadioButton("Log4J Logging");
    /**
     * Option button to disable logging. 
     */
    private final JRadioButton m_noLogConfigurationRadioButton = new JRadioButton("No Logging");
    /**
     * panel object containing components to specify file name option value to default built in logging. 
     */
    private JPanel m_builtInLogTextFieldPanel = null;
    /**
     * Check box used to select the built in log file name option
     */
    private final JCheckBox m_builtInLogFileNameTextFieldEnableCheckBox = new JCheckBox();
    /**
     * Used to display the built in log file name
     */
    final JTextField m_builtInLogFileNameTextField = new JTextField("");
    /**
     * combo box used to specify the log level.
     */
    private final JComboBox m_builtInLogLevelComboBox = new JComboBox();
    /**
     * checkbox used to enable Logging to the console.
     */
    private final JCheckBox m_builtInConsoleLogCheckBox = new JCheckBox("",true);
    /**
     * Button used to view the file specified
     */
    private JButton m_builtInLogFileViewButton = new JButton("View");
    /**
     * Button used to browse for the file specified
     */
    private JButton m_builtInLogFileBrowseButton = new JButton("Browse");
    /**
     * Text field used to specify the log4j properties filename.
     */
    final JTextField m_log4jPropertiesFileNameTextField = new JTextField("");
    /**
     * The parent component containing this component.
     */
    private Component m_parentComponent = null;
    /**
     * used to store the previous panel size.
     */
    private Dimension m_panelPreviousSize = null;
    
    
    /**
     * method used to create a new LogConfigurationPanel object.
     * @see #LogConfigurationPanel(Component, LogConfigurationData)
     */
    public LogConfigurationPanel(){
       // With no parent there is nothing to resize, and a new default data object is used.
       this(null,null);
    }
    /**
     * method used to create a new LogConfigurationPanel object.
     * @param logConfigData the {@link com.zendanix.jsapi.config.LogConfigurationData } Object that contains the information 
     * to be viewed/manipulated by the components in this panel.
     * @see #LogConfigurationPanel(Component, LogConfigurationData)
     */
    public LogConfigurationPanel(LogConfigurationData logConfigData){
        this(null, logConfigData);
    }
    /**
     * method used to create a new LogConfigurationPanel object.
     * @param parentComp The parent component of the panel. Required if the parent needs to be 
     * resized if the dimensions change due to a change in components. Can be null.
     * @param logConfigurationData the {@link com.zendanix.jsapi.config.LogConfigurationData } Object that contains the information 
     * to be viewed/manipulated by the components in this panel.
     * @see #initialize(Component, LogConfigurationData)
     */
    public LogConfigurationPanel(Component parentComp,
            LogConfigurationData logConfigurationData){
        initialize(parentComp, logConfigurationData);
    }
    /**
     * method used to get the log configuration data object.
     * @return a {@link com.zendanix.jsapi.config.LogConfigurationData } object containing the log configuration data
     */
    public LogConfigurationData getLogConfigurationData(){
        return m_logConfigurationData;
    }
    /**
     * Method used to initialize the Panel.
     * @param parentComp The parent component of the panel. Required if the panel needs to be 
     * resized if the dimensions change due to a change in components. Can be null.
     * @param logConfigurationData the {@link com.zendanix.jsapi.config.LogConfigurationData } Object that contains the information 
     * to be viewed/manipulated by the components in this panel.
     * @see #initializeDataObjects(LogConfigurationData)
     * @see #buildAndLayoutComponents()
     * @see #refreshComponents()
     */
    private void initialize(Component parentComp,
            LogConfigurationData logConfigurationData){
        m_parentComponent = parentComp;
        // The data object must be set before the components are built and refreshed, because
        // refreshComponents reads every value from it.
        initializeDataObjects(logConfigurationData);
        buildAndLayoutComponents();
        refreshComponents();
    }
    /**
     * Method used to associate the Log configuration data object.
     * @param logConfigurationData the {@link com.zendanix.jsapi.config.LogConfigurationData } Object that contains the information 
     * to be viewed/manipulated by the components in this panel.
     */
    private void initializeDataObjects(LogConfigurationData logConfigurationData){
        setLogConfigurationData(logConfigurationData);
    }
    /**
     * sets the log configuration data object for this panel.
     * @param logConfigurationData the {@link com.zendanix.jsapi.config.LogConfigurationData } Object that contains the information 
     * to be viewed/manipulated by the components in this panel.
     */
    public void setLogConfigurationData(LogConfigurationData logConfigurationData){
        // A null argument is replaced by a new default data object, so getLogConfigurationData()
        // never returns null and the listeners use it without checks. Components are not updated
        // here; call refreshComponents() afterwards to show the new data.
        if(logConfigurationData != null){
            m_logConfigurationData = logConfigurationData;        
        }else{
            m_logConfigurationData = new LogConfigurationData();
        }
    }
    /**
     * Method used to synch the current components of the panel with 
     * the values from the current log configuration data object.
     */
    public void refreshComponents(){
        // The radio buttons come first because they decide which subpanel is visible. The other
        // two calls then load values into both subpanels, whether visible or not.
        initializeRadioButtons();
        initializeBuiltInLogConfigurationPanel();
        initializeLog4JLogConfigurationPanel();
    }
    /**
     * Method used to create and layout components on the panel.
     */
    private void buildAndLayoutComponents(){
        // This guard keeps a second call from adding the radio buttons, subpanels and listeners
        // again.
        if(getComponentCount() != 0){  //already built
            return;
        }
        
        // One popup menu instance serves both text fields and must exist before either field is
        // right clicked.
        m_textComponentPopupMenu = new JTextComponentPopupMenu();
    	
        setBorder(BorderFactory.createTitledBorder("Logging"));	    

        GridBagLayout gbl = new GridBagLayout();
        final GridBagConstraints gbc = new GridBagConstraints();

        setLayout(gbl);

        // Radio buttons
        final ButtonGroup btnGroup = new ButtonGroup();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(10, 10, 15, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbl.setConstraints(m_builtInLogConfigurationRadioButton, gbc);
        add(m_builtInLogConfigurationRadioButton);	    
        btnGroup.add(m_builtInLogConfigurationRadioButton);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(10, 20, 15, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(m_log4jLogConfigurationRadioButton, gbc);
        add(m_log4jLogConfigurationRadioButton);	    
        btnGroup.add(m_log4jLogConfigurationRadioButton);

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(10, 20, 15, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(m_noLogConfigurationRadioButton, gbc);
        add(m_noLogConfigurationRadioButton);	    
        btnGroup.add(m_noLogConfigurationRadioButton);
        
        m_builtInLogConfigurationRadioButton.setMnemonic('u');
        m_log4jLogConfigurationRadioButton.setMnemonic('4');
        m_noLogConfigurationRadioButton.setMnemonic('N');

        // Built in log configuration panel
        Component panel = getBuiltInLogConfigurationPanel();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 15, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(panel, gbc);
        // Both subpanels occupy the same cell, row 1 across all three columns. Only one is visible
        // at a time, and both start hidden until refreshComponents or a radio button shows one.
        add(panel);
        panel.setVisible(false);

        // Log 4j configuration panel
        panel = getLog4JConfigurationPanel();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 15, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(panel, gbc);
        add(panel);
        panel.setVisible(false);
        
        // Listeners for radio buttons (modes: 0 = none, 1 = built in, 2 = log4j)
        m_builtInLogConfigurationRadioButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent event) {	    	
            getLog4JConfigurationPanel().setVisible(false);
            getBuiltInLogConfigurationPanel().setVisible(true);
            getLogConfigurationData().setLogConfigurationMode(1);
        }});

        m_log4jLogConfigurationRadioButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent event) {	    	
            getBuiltInLogConfigurationPanel().setVisible(false);
            getLog4JConfigurationPanel().setVisible(true);
            getLogConfigurationData().setLogConfigurationMode(2);
        }});

        m_noLogConfigurationRadioButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent event) {	    	
            getBuiltInLogConfigurationPanel().setVisible(false);
            getLog4JConfigurationPanel().setVisible(false);
            getLogConfigurationData().setLogConfigurationMode(0);
        }});
    }
    /**
     * helper method used to mutate components on the panel based on the logic of 
     * which logging option is selected.
     */
    private void initializeRadioButtons() {
        // Modes are 0 = none, 1 = built in and 2 = log4j, matching the radio button listeners. Any
        // other value leaves the selection and the visibility as they were.
        int selectedLogConfiguration = getLogConfigurationData().getLogConfigurationMode();

        if(selectedLogConfiguration == 0){
            m_noLogConfigurationRadioButton.setSelected(true);
            getBuiltInLogConfigurationPanel().setVisible(false);
            getLog4JConfigurationPanel().setVisible(false);
        }else if(selectedLogConfiguration == 1){
            m_builtInLogConfigurationRadioButton.setSelected(true);
            getLog4JConfigurationPanel().setVisible(false);
            getBuiltInLogConfigurationPanel().setVisible(true);
        }else if(selectedLogConfiguration == 2){
            m_log4jLogConfigurationRadioButton.setSelected(true);
            getBuiltInLogConfigurationPanel().setVisible(false);
            getLog4JConfigurationPanel().setVisible(true);
        }
        // Right after the visibility changes the panel may not have been laid out again, so its
        // size can still be the old one. The adjustment in paint() catches up once the new size is
        // known.
        resetParentComponentSize();
    }
    /**
     * helper method used to create the Panel for the built in logging options.
     * @return a JPanel containing the built in logging option components.
     */
    private Component getBuiltInLogConfigurationPanel() {
        // The subpanel is built once. Later calls, including those from the radio button listeners
        // and refreshComponents, return it with its components and listeners already in place. A
        // panel that exists but is still empty is built again.
        if (m_builtInLogConfigurationPanel == null) {
            m_builtInLogConfigurationPanel = new JPanel();
        } else if (m_builtInLogConfigurationPanel.getComponentCount() != 0) {
            return m_builtInLogConfigurationPanel;
        }

        GridBagLayout gbl = new GridBagLayout();
        final GridBagConstraints gbc = new GridBagConstraints();
        m_builtInLogConfigurationPanel.setLayout(gbl);

        // Log Level combo box
        JLabel label = new JLabel("Log Level:");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 80);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(label, gbc);
        m_builtInLogConfigurationPanel.add(label);

        // The levels are added before the combo box's action listener is registered below, so
        // selecting the first added item does not write a level into the data object.
        for(int i=0; i<LogConfigurationData.BUILT_IN_LOG_LEVELS.length;i++){
            m_builtInLogLevelComboBox.addItem(LogConfigurationData.BUILT_IN_LOG_LEVELS[i]);
        }
        
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 30);
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints(m_builtInLogLevelComboBox, gbc);
        m_builtInLogConfigurationPanel.add(m_builtInLogLevelComboBox);

        // Log to console
        JLabel label2 = new JLabel("Log To Console:");
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 73);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(label2, gbc);
        m_builtInLogConfigurationPanel.add(label2);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 30);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(m_builtInConsoleLogCheckBox, gbc);
        m_builtInLogConfigurationPanel.add(m_builtInConsoleLogCheckBox);

        // Log file
        Component panel = getBuiltInLogTextFieldPanel();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(panel, gbc);
        m_builtInLogConfigurationPanel.add(panel);

        // View and browse buttons
        JPanel gridPanel = new JPanel();
        JPanel xPanel = new JPanel();
        // This is one row of two equal-width cells 30 pixels apart. The glue on both sides of the
        // row below centers the buttons.
        gridPanel.setLayout(new GridLayout(1, 2, 30, 0));
        gridPanel.add(m_builtInLogFileViewButton);
        gridPanel.add(m_builtInLogFileBrowseButton);

        xPanel.setLayout(new BoxLayout(xPanel, BoxLayout.X_AXIS));
        xPanel.add(Box.createHorizontalGlue());
        xPanel.add(gridPanel);
        xPanel.add(Box.createHorizontalGlue());

        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 30);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(xPanel, gbc);
        m_builtInLogConfigurationPanel.add(xPanel);
        
        //label mnemonics
        label2.setDisplayedMnemonic('g');
        label2.setLabelFor(m_builtInConsoleLogCheckBox);
        label.setDisplayedMnemonic('e');
        label.setLabelFor(m_builtInLogLevelComboBox);

        // Built in log configuration button mnemonics
        m_builtInLogFileViewButton.setMnemonic('V');
        m_builtInLogFileBrowseButton.setMnemonic('B');
        //adding listeners
        m_builtInLogFileNameTextField.addFocusListener(
                new FocusAdapter() {
                    public void focusLost(FocusEvent fe){
                        // Blank text is ignored, so clearing the field does not clear the stored
                        // name. Only unchecking the enable box does that.
                        if(m_builtInLogFileNameTextField.getText().trim().length() != 0){
                            m_logConfigurationData.setBuiltInLogFileName(m_builtInLogFileNameTextField.getText().trim());
                        }
                    }
                }
        );
        m_builtInLogFileNameTextField.addMouseListener(
                new MouseAdapter() {
                    public void mouseClicked(final MouseEvent me){
                        // Only a single right click opens the popup; other buttons and double
                        // clicks are ignored.
                        if ( !SwingUtilities.isRightMouseButton( me ) ||
                                me.getClickCount() != 1 ) {
                            return;
                        }
                        // The point is converted to the text field's coordinates, where the popup
                        // is shown.
                        Point p = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), 
                                m_builtInLogFileNameTextField);
                        JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu, 
                                m_builtInLogFileNameTextField, p);
                    }
                }
        );
        m_builtInConsoleLogCheckBox.addActionListener(
                new ActionListener(){
                    public void actionPerformed(ActionEvent event){
                        getLogConfigurationData().setBuiltInConsoleLogSelected(m_builtInConsoleLogCheckBox.isSelected());
                    }
                }
        );
        m_builtInLogLevelComboBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {

                        // Every selection is stored as the level's string form, including one
                        // caused by refreshComponents.
                        m_logConfigurationData.setBuiltInLogLevel(m_builtInLogLevelComboBox.getSelectedItem().toString() );
                    }
                }
        );
        m_builtInLogFileViewButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // View opens the text currently in the field, which can differ from the
                        // stored name when the field was left blank.
                        JCSAPIGUIConfigUtilities.openFileForEdit(m_parentComponent, m_builtInLogFileNameTextField.getText());
                    }
                }
        );
        m_builtInLogFileBrowseButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent event) {
                        File logFile = null;
                        String logFileName = m_logConfigurationData.getBuiltInLogFileName();
                        // This is done once, on the first browse: the filter is created and the
                        // field's preferred size is fixed at its current displayed size before a
                        // possibly long path is put into it.
                        if(m_builtInLogFileFilter == null){
                            m_builtInLogFileFilter = new CustomFileFilterForJFileChooser("log","JCSAPI Log Files");
                            m_builtInLogFileNameTextField.setPreferredSize(m_builtInLogFileNameTextField.getSize());
                        }
                        // Directories are allowed as well as files. The dialog starts from the
                        // stored name, not from the text in the field.
                        logFile = JCSAPIGUIConfigUtilities.browseForFile(m_parentComponent,
                                m_fileChooser, logFileName, m_builtInLogFileFilter, JFileChooser.FILES_AND_DIRECTORIES);
                        // When no file comes back, the field and the stored name are left as they
                        // were.
                        if(logFile != null){
                            logFileName = logFile.getAbsolutePath();
                            // A chosen directory gets the default file name appended. For example,
                            // choosing /var/app where '/' is the separator stores
                            // /var/app/jcsapi.log.
                            if(logFile.isDirectory()){
                                logFileName = logFileName +File.separatorChar+"jcsapi.log";
                            }
                            m_builtInLogFileNameTextField.setText(logFileName);
                            getLogConfigurationData().setBuiltInLogFileName(logFileName);
                        }
                    }
                }
        );
        return m_builtInLogConfigurationPanel;
    }
    /**
     * helper method used to create the Panel for the built in log file name components.
     * @return a JPanel containing the built in log file name components.
     */
    private Component getBuiltInLogTextFieldPanel(){
        // Built once, like the other subpanels; an existing non-empty panel is returned as is.
        if(m_builtInLogTextFieldPanel == null){
            m_builtInLogTextFieldPanel = new JPanel();
        }else if(m_builtInLogTextFieldPanel.getComponentCount() != 0){
            return m_builtInLogTextFieldPanel;
        }
        GridBagLayout gbl = new GridBagLayout();
        final GridBagConstraints gbc = new GridBagConstraints();
        m_builtInLogTextFieldPanel.setLayout(gbl);

        JLabel label = new JLabel("Log File Name:");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 80);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(label, gbc);
        m_builtInLogTextFieldPanel.add(label);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 0);
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints(m_builtInLogFileNameTextFieldEnableCheckBox, gbc);
        m_builtInLogTextFieldPanel.add(m_builtInLogFileNameTextFieldEnableCheckBox);
        m_builtInLogFileNameTextFieldEnableCheckBox.addActionListener(
                new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        if(m_builtInLogFileNameTextFieldEnableCheckBox.isSelected()){
                            getLogConfigurationData().setBuiltInLogFileName(m_builtInLogFileNameTextField.getText().trim());
                            m_builtInLogFileNameTextField.setEnabled(true);
                            m_builtInLogFileViewButton.setEnabled(true);
                            m_builtInLogFileBrowseButton.setEnabled(true);
                        }else{
                            // Storing the empty name is how the off state is kept, and
                            // initializeBuiltInLogConfigurationPanel reads it back to uncheck the
                            // box. Checking the box again stores the current trimmed text, which
                            // may also be empty.
                            getLogConfigurationData().setBuiltInLogFileName("");
                            m_builtInLogFileNameTextField.setEnabled(false);
                            m_builtInLogFileViewButton.setEnabled(false);
                            m_builtInLogFileBrowseButton.setEnabled(false);
                        }
                    }
                }
        );
        JCSAPIGUIConfigUtilities.setPreferredSizeForJTextField(m_builtInLogFileNameTextField, 30, "");

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 33);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(m_builtInLogFileNameTextField, gbc);
        m_builtInLogTextFieldPanel.add(m_builtInLogFileNameTextField);
        
		label.setDisplayedMnemonic('F');
		label.setLabelFor(m_builtInLogFileNameTextField);
		
		label.addFocusListener(
                new FocusAdapter() {
                    public void focusGained(final FocusEvent fe) {
                    	m_builtInLogFileNameTextField.selectAll();
                    }
                }
        );        
        
        // The box starts checked. setSelected fires no action event, and refreshComponents later
        // sets the box from the data.
        m_builtInLogFileNameTextFieldEnableCheckBox.setSelected(true);
        return m_builtInLogTextFieldPanel;
    }
    /**
     * helper method used to initialize the Components in the built in logging option panel.
     */
    private void initializeBuiltInLogConfigurationPanel() {
        // An empty stored file name means file logging is off, and the field is cleared and
        // disabled. The data object's file name must not be null here.
        if(!getLogConfigurationData().getBuiltInLogFileName().equalsIgnoreCase("")){
            m_builtInLogFileNameTextField.setText(getLogConfigurationData().getBuiltInLogFileName());
            m_builtInLogFileNameTextField.setEnabled(true);
        }else{
            m_builtInLogFileNameTextField.setText("");
            m_builtInLogFileNameTextField.setEnabled(false);
        }
        // setSelected fires no action event, so this mirrors the field without touching the stored
        // file name. The checkbox and both buttons follow the field's enabled state set by the
        // branch above, so these lines must stay after it.
        m_builtInLogFileNameTextFieldEnableCheckBox.setSelected(m_builtInLogFileNameTextField.isEnabled());
        m_builtInLogFileViewButton.setEnabled(m_builtInLogFileNameTextField.isEnabled());
        m_builtInLogFileBrowseButton.setEnabled(m_builtInLogFileNameTextField.isEnabled());
        // If the level is found among the items, selecting it fires the combo box's action
        // listener, which writes the same level back to the data object.
        m_builtInLogLevelComboBox.setSelectedItem(getLogConfigurationData().getBuiltInLogLevel());
        m_builtInConsoleLogCheckBox.setSelected(getLogConfigurationData().isBuiltInConsoleLogSelected());
    }
    /**
     * helper method used to create the panel for the Log4j logging configuration option components.
     * @return a Component containing the components related to log4j logging configuration.
     */
    private Component getLog4JConfigurationPanel() {
        // Built once, like the built-in subpanel, so its listeners are registered only on the
        // first call.
        if (m_log4jLogConfigurationPanel == null) {
            m_log4jLogConfigurationPanel = new JPanel();
        } else if (m_log4jLogConfigurationPanel.getComponentCount() != 0) {
            return m_log4jLogConfigurationPanel;
        }

        GridBagLayout gbl = new GridBagLayout();
        final GridBagConstraints gbc = new GridBagConstraints();
        m_log4jLogConfigurationPanel.setLayout(gbl);

        //the label and text box for log properties name
        JLabel log4jPropertiesFileNameLabel = new JLabel("Properties File Name:");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 38);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(log4jPropertiesFileNameLabel, gbc);
        m_log4jLogConfigurationPanel.add(log4jPropertiesFileNameLabel);
        
        
        JCSAPIGUIConfigUtilities.setPreferredSizeForJTextField(m_log4jPropertiesFileNameTextField, 
                32, "log4j.properties");
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 34);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(m_log4jPropertiesFileNameTextField, gbc);
        m_log4jLogConfigurationPanel.add(m_log4jPropertiesFileNameTextField);

        // View and browse buttons
        JPanel panel = new JPanel();
        JPanel panelX = new JPanel();
        JButton log4jLogFileViewButton = new JButton("View");
        JButton log4jLogFileBrowseButton = new JButton("Browse");
        panel.setLayout(new GridLayout(1, 2, 30, 0));
        panel.add(log4jLogFileViewButton);
        panel.add(log4jLogFileBrowseButton);

        panelX.setLayout(new BoxLayout(panelX, BoxLayout.X_AXIS));
        panelX.add(Box.createHorizontalGlue());
        panelX.add(panel);
        panelX.add(Box.createHorizontalGlue());

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 10, 30);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(panelX, gbc);
        m_log4jLogConfigurationPanel.add(panelX);

        // View and browse buttons mnemonics
        log4jLogFileViewButton.setMnemonic('V');
        log4jLogFileBrowseButton.setMnemonic('B');
        //label mnemonic
		log4jPropertiesFileNameLabel.setDisplayedMnemonic('F');
		log4jPropertiesFileNameLabel.setLabelFor(m_log4jPropertiesFileNameTextField);
		
		log4jPropertiesFileNameLabel.addFocusListener(
                new FocusAdapter() {
                    public void focusGained(final FocusEvent fe) {
                    	m_log4jPropertiesFileNameTextField.selectAll();
                    }
                }
        );
		
        m_log4jPropertiesFileNameTextField.addFocusListener(
                new FocusAdapter() {
                    public void focusLost(final FocusEvent fe){
                        // Blank text is ignored, so the stored properties file name keeps its last
                        // non-blank value.
                        if(m_log4jPropertiesFileNameTextField.getText().trim().length() != 0){
                            m_logConfigurationData.setLog4jPropertiesFileName(m_log4jPropertiesFileNameTextField.getText().trim());
                        }
                    }
                }
        );
        m_log4jPropertiesFileNameTextField.addMouseListener(
                new MouseAdapter() {
                    public void mouseClicked(final MouseEvent me){
                        if ( !SwingUtilities.isRightMouseButton( me ) ||
                                me.getClickCount() != 1 ) {
                            return;
                        }
                        Point p = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), 
                                m_log4jPropertiesFileNameTextField);
                        JCSAPIGUIConfigUtilities.showPopupMenuForJTextComponent(m_textComponentPopupMenu, 
                                m_log4jPropertiesFileNameTextField, p);
                    }
                }
        );
        log4jLogFileViewButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // View opens the text currently in the field, which can differ from the
                        // stored name when the field was left blank.
                        JCSAPIGUIConfigUtilities.openFileForEdit(m_parentComponent, m_log4jPropertiesFileNameTextField.getText());
                    }
                }
        );
        log4jLogFileBrowseButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent event) {
                        File logPropsFile = null;
                        String log4jPropsFileName = getLogConfigurationData().getLog4jPropertiesFileName();
                        // This is done once, on the first browse: the filter is created and the
                        // field's preferred size is fixed at its current displayed size.
                        if(m_log4jLogPropertiesFileFilter == null){
                            m_log4jLogPropertiesFileFilter = new CustomFileFilterForJFileChooser("properties","Properties Files");
                            m_log4jPropertiesFileNameTextField.setPreferredSize(m_log4jPropertiesFileNameTextField.getSize());				    		
                        }
                        logPropsFile = JCSAPIGUIConfigUtilities.browseForFile(m_parentComponent, m_fileChooser, 
                                log4jPropsFileName, m_log4jLogPropertiesFileFilter, JFileChooser.FILES_ONLY);
                        // When no file comes back, the stored name is kept and written into the
                        // field again. Nothing is written when the stored name is null.
                        if(logPropsFile != null){
                            log4jPropsFileName = logPropsFile.getAbsolutePath();
                        }
                        if(log4jPropsFileName != null){
                            m_log4jPropertiesFileNameTextField.setText(log4jPropsFileName);
                            getLogConfigurationData().setLog4jPropertiesFileName(log4jPropsFileName);
                        }
                    }
                }
        );
        
        return m_log4jLogConfigurationPanel;
    }
    /**
     * helper method used to initialize the log4j logging option components.
     */
    private void initializeLog4JLogConfigurationPanel() {
        // Only the file name is loaded; this subpanel has no other data-bound components.
        m_log4jPropertiesFileNameTextField.setText(getLogConfigurationData().getLog4jPropertiesFileName());
    }
    /**
     * overriden method used to reset the size of the parent component properly.
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    public void paint(Graphics g){
        // This runs before every paint, so the parent follows a height that the layout only
        // settles after visibility changes. When the height is unchanged, the parent is set to its
        // current size again.
        resetParentComponentSize();
        super.paint(g);
    }
    /**
     * helper method used to set the size of the parent (container) component.
     * The size will be set based on the change in size with the option selected on the panel.
     */
    private void resetParentComponentSize(){
        if(m_parentComponent != null){
            Dimension parentSize = m_parentComponent.getSize();
            Dimension panelSize = getSize();
            // On the first call the baseline is the current size, so the parent is set to the size
            // it already has.
            if(m_panelPreviousSize == null){
                m_panelPreviousSize = panelSize;
            }
            // The parent keeps everything except this panel's height fixed: the height last
            // accounted for is removed and the current one is added. For example, a parent 400
            // high with a previous panel height of 150 and a current one of 220 becomes 400 - 150
            // + 220 = 470 high. The width is kept.
            parentSize.height -= m_panelPreviousSize.height;
            Dimension newParentSize = new Dimension(parentSize.width, parentSize.height);
            newParentSize.height += panelSize.height;
            m_parentComponent.setSize(newParentSize);
            // From here on the parent's size includes this height, and the next call measures the
            // panel's change from it.
            m_panelPreviousSize = panelSize;
        }
    }
}
