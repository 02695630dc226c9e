package com.zendanix.jsapi.config;

/**
 * Interface UrlConfigurator is the dialog interface for collecting
 * URL configuration data.
 *  
 */
public interface UrlConfigurator {
	/**
	 * No changes to the session URL have been made and the session URL value is
	 * unchanged.
	 */
	public static final int URL_NOT_CONFIGURED = 0;

	/**
	 * A new session URL was selected by the user.
	 */
	public static final int NEW_URL_CONFIGURED = 1;

	/**
	 * Returns the close status code for the URLConfigurator.
	 * 
	 * @return URL_NOT_CONFIGURED|NEW_URL_CONFIGURED
	 */
	public int getURLConfiguratorStatusCode();

	/**
	 * Get the UrlConfigurationData object configured with the correct values.
	 * 
	 * This method must return the object configured with the chosen
	 * configuration data or a copy of the configuration data used to configure
	 * the dialog.
	 * 
	 * @return Object containing all the configuration information.
	 */
	public abstract UrlConfigurationData getUrlConfigurationData();

	/**
	 * Causes this configurator to be displayed.
	 *
	 * @param isVisible  if true makes the dialog visible, otherwise hides the
	 *                   dialog
	 *
	 * @see java.awt.Component#setVisible(boolean)
	 */
	public abstract void setVisible(boolean isVisible);
	
	/**
	 * Disposes of the required AWT or SWING components.
	 * 
	 * @see java.awt.Window#dispose()
	 */
	public abstract void dispose();

}
