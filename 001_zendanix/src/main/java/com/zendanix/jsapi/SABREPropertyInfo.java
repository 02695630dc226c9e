package com.zendanix.jsapi;

/////////////////////////////////////////////////////////////////////////
// class SABREPropertyInfo
/////////////////////////////////////////////////////////////////////////

/**
 * <code>SABREPropertyInfo</code> is used to store properties of a SABRE server,
 * complete with value, name, description.  This class provides a common
 * way to specifiy these properties.  This list of properties for a SABRE
 * server is dependent on the driver type being used.
 */
public class SABREPropertyInfo {

	private String name;
	private String value;
	private String label;
	/**
	 * Unlike the other fields, description is public, so it can change without going through a
	 * setter.
	 */
	public String description;
	private boolean required;
	private String[] choices;
	private int width;

	/**
	 * Constructor for <code>SABREPropertyInfo</code>.
	 */
	public SABREPropertyInfo(String name, String value, String label, String description,
				 boolean fRequired, String[] choices, int width) {
		this.name = name;
		this.value = value;
		this.label = label;
		this.description = description;
		this.required = fRequired;
		// The choices array is stored as passed, not copied. getChoices() returns this same array,
		// so a caller's changes to it show up here.
		this.choices = choices;
		this.width = width;
	}

	/**
	 * Returns the name for this property info.
	 *
	 * @return String   the property name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value for this property info.
	 *
	 * @return String   the property value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value for this property info.
	 *
	 * @param value   the property value
	 */
	public void setValue(String value) {
		// Apart from the public description, value is the only field that can change after
		// construction.
		this.value = value;
	}

	/**
	 * Returns the label for this property info.
	 *
	 * @return String   the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Returns the optional description for this property info.
	 *
	 * @return String   the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Tells us whether or not the property info is required.
	 *
	 * @return boolean   true if the property is required
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * Tells us the list of valid choices
	 *
	 * @return String[]   the list of valid choices
	 */
	public String[] getChoices() {
		return choices;
	}

	/**
	 * Tells us the maximum width displayable
	 *
	 * @return int   the maximum width displayable
	 */
	public int getWidth() {
		// Width is returned as passed to the constructor. No range is enforced.
		return width;
	}

	/**
	 * Converts this object into a String.
	 *
	 * @return String   string representation of the object
	 */
	public String toString() {
		// Null fields print as "null". The choices array prints with the array's default toString
		// (type and hash), not its entries.
		String tostr = "\nName: "+name
					 + "\nValue: "+value
	                 + "\nLabel: "+label
	                 + "\nDescription: "+description
	                 + "\nIsrequired : "+required
	                 + "\nChoices: "+choices
	                 + "\nWidth: "+width;
		return tostr;
	}

}
