package it.caltatia.icar.inf3.attrmgr.beans;

import java.io.Serializable;

/**
 * An attribute: its name, its optional friendly name and its values.
 */
public class AttributeBean implements Serializable {

	protected String name = null;
	protected String friendlyName = null;
	protected String[] values = null;

	/**
	 * @param name the attribute name
	 */
	public AttributeBean(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/**
	 * The array itself is stored and returned, not a copy, so changes a caller makes through it
	 * show in this bean.
	 */
	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

}
