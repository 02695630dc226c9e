package com.zendanix.jsapi.config;

import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;

import java.util.Properties;

/**
 * Controls the configuration data for LineIaTa based drivers. Packages who
 * wish to use this class should be aware of the order in which the 
 * constructors and methods are called.
 * The constructor calls "extractFixedLineIaTaConfigurationProperties"
 * which sets the LineIaTa value.
 */
public abstract class LineIaTaConfigurationData extends ConfigurationDataImpl
{
    public static final String LINEIATA_PROPERTY_NAME = "lniata";

    public static final int MAX_LINEIATA_LENGTH = 6;

    /**
     * Stays "" when the constructor gets null properties.
     */
    private String m_lineIaTa = "";

    protected LineIaTaConfigurationData() 
    {
        // Null properties leave the value empty rather than taking the "000000" default.
        this(null);
    }

    /**
     * Creates a new LineIaTaConfigurationData with the specified configuration
     * data.
     * 
     * @param clientModelProps
     */
    protected LineIaTaConfigurationData(Properties clientModelProps) 
    {
        super(clientModelProps);

        // setLineIaTa is public and can be overridden. It runs here before subclass field
        // initializers, so an override must not rely on subclass fields.
        extractFixedLineIaTaConfigurationProperties(clientModelProps);
    }

    /**
     * Initializes the LineIaTa configuration variable in this class.
     * @param clientModelProps
     */
    private void extractFixedLineIaTaConfigurationProperties(Properties clientModelProps)
    {
        // Non-null properties without the key yield "000000". Null properties keep the current
        // value.
        if (clientModelProps != null)
        {
            // Default the line IATA property to "000000"
           setLineIaTa(clientModelProps.getProperty(LINEIATA_PROPERTY_NAME, "000000"));
        }
    }

    /**
     * Sets the LineIaTa value for this configuration.
     * 
     * This value must follow the formatting constraints for LineIaTa values.
     * 
     * @param lineIaTa The line IaTa value.
     * @see #getLineIaTa()
     */
    public void setLineIaTa(String lineIaTa)
    {
        if (lineIaTa != null)
        {
            // For example, " 7l5g2 " is stored as "7L5G2". Length is not checked here, and null
            // leaves the previous value in place.
            m_lineIaTa = lineIaTa.trim().toUpperCase();
        }
    }

    /**
     * Returns the LineIaTa value for this configuration.
     * 
     * The format for this String is a Line IaTa string.
     * 
     * @return Returns the LineIaTa.
     * @see #setLineIaTa(String)
     */
    public String getLineIaTa()
    {
        return m_lineIaTa;
    }

    /**
     * Returns a boolean indicating if the current Line IATA value is valid.
     * @return Returns a boolean indicating if the current Line IATA value is valid.
     */
    public boolean isLineIaTaValid()
    {
        return JCSAPIGUIConfigUtilities.isLineIaTaStringValid(getLineIaTa());
    }

    /**
     * Returns a boolean indicating whether this configuration data represents
     * an appropriate configuration.
     * 
     * This method checks whether the various configurable options have
     * appropriate values.
     * 
     * @return Returns a boolean indicating whether this configuration data
     *         represents a valid configuration.
     */
    public boolean hasValidConfiguration()
    {
        // The lniata value is the only thing checked.
        return (isLineIaTaValid());
    }

    /**
     * Returns the Properties representation of this {@link LineIaTaConfigurationData}.
     * 
     * The Properties object returned will have the properties for this class :
     * <ul>
     * <li>lniata = 7L5G2
     * </ul>
     * Any properties which are not represented by methods in this class will
     * not be present in this Properties object.
     * 
     * @return Returns a Properties representation of this
     *         LineIaTaConfigurationData.
     */
    public final Properties toProperties()
    {
        // Holds only the lniata key. The method is final, so subclasses cannot add keys here.
        Properties properties = new Properties();

        properties.put(LINEIATA_PROPERTY_NAME, getLineIaTa());

        return properties;
    }

}
