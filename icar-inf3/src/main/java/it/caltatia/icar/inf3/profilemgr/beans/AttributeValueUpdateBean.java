package it.caltatia.icar.inf3.profilemgr.beans;

import java.io.Serializable;

/**
 * An update of an attribute value of a profile.
 */
public class AttributeValueUpdateBean implements Serializable {
}
