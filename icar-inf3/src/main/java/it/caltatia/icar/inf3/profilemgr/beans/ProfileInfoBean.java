package it.caltatia.icar.inf3.profilemgr.beans;

import java.io.Serializable;

/**
 * The information about a profile of a subject.
 */
public class ProfileInfoBean implements Serializable {
}
