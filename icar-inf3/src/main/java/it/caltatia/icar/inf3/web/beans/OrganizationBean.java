/*
 * Groups an Organization's names, display names and URLs in one serializable bean, each as a map
 * keyed by language. All three maps start null, and each setter stores the given map itself rather
 * than a copy.
 */
package it.caltatia.icar.inf3.web.beans;

import java.io.Serializable;
import java.util.Map;

/**
 * The Organization of a metadata role descriptor: its names, display names and URLs, each a map
 * from language to value.
 */
public class OrganizationBean implements Serializable {

	protected Map<String, String> organizationNames = null;
	protected Map<String, String> organizationDisplayNames = null;
	protected Map<String, String> organizationURLs = null;

	/**
	 * Returns the stored map, not a copy, so edits made through it change this bean.
	 */
	public Map<String, String> getOrganizationNames() {
		return organizationNames;
	}

	public void setOrganizationNames(Map<String, String> organizationNames) {
		this.organizationNames = organizationNames;
	}

	public Map<String, String> getOrganizationDisplayNames() {
		return organizationDisplayNames;
	}

	public void setOrganizationDisplayNames(Map<String, String> organizationDisplayNames) {
		this.organizationDisplayNames = organizationDisplayNames;
	}

	public Map<String, String> getOrganizationURLs() {
		return organizationURLs;
	}

	public void setOrganizationURLs(Map<String, String> organizationURLs) {
		this.organizationURLs = organizationURLs;
	}

}
