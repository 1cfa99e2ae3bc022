package it.caltatia.icar.inf3.profilemgr.beans;

import java.io.Serializable;

/**
 * Names a profile by its subject and profile name.
 */
public class SubjectAndProfileNameBean implements Serializable {
}
