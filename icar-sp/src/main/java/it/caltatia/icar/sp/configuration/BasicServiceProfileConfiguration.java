package it.caltatia.icar.sp.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Loads a properties file once at construction and serves the SAML authentication methods and
 * service URL prefixes from it; every query afterwards reads only these in-memory collections.
 */
public class BasicServiceProfileConfiguration implements IServiceProfileConfiguration {

    /**
     * Keyed by the prefix string itself, so two keys with the same prefix value collapse to one
     * entry and the later key's index wins, while the list below still holds both copies.
     */
    private Map<String, Integer> serviceURLPrefixesIndexesMap;
    private List serviceURLPrefixes;
    private List authnMethodsList;

    /**
     * Constructor
     *
     * @param serviceURLPrefixesFile String name of the file containing the configuration of the authn method
     * @throws ConfigurationException if the file cannot be loaded or a service index is not a number
     */
    public BasicServiceProfileConfiguration(String serviceURLPrefixesFile) throws ConfigurationException {
        PropertiesConfiguration serviceConfiguration = new PropertiesConfiguration(serviceURLPrefixesFile);
        this.authnMethodsList = serviceConfiguration.getList("samlAuthnMethod");
        // get the services URL prefixes
        Iterator serviceURLPrefixesKeyIterator = serviceConfiguration.getKeys("serviceURLPrefix");
        this.serviceURLPrefixesIndexesMap = new HashMap<String, Integer>();
        this.serviceURLPrefixes = new ArrayList();
        while (serviceURLPrefixesKeyIterator.hasNext()) {
            String key = (String) serviceURLPrefixesKeyIterator.next();
            String serviceURLPrefix = serviceConfiguration.getString(key);
            // Service Index is the portion of the key that follows the last "."
            // If the index is missing it is assumed that the service index is 1
            Integer serviceIndex = null;
            // A key with no dot, that is the bare "serviceURLPrefix", gets index 1.
            if (key.lastIndexOf(".") == -1) {
                serviceIndex = 1;
            } else {
                try {
                    // "serviceURLPrefix.3" yields 3; a non-numeric suffix such as
                    // "serviceURLPrefix.a" aborts construction through the ConfigurationException
                    // below.
                    serviceIndex = Integer.parseInt(key.substring(key.lastIndexOf(".") + 1));
                } catch (Exception e) {
                    throw new ConfigurationException(e);
                }
            }
            serviceURLPrefixesIndexesMap.put(serviceURLPrefix, serviceIndex);
            serviceURLPrefixes.add(serviceURLPrefix);
        }
    }

    /**
     * The method name is returned unchanged as its own type.
     */
    public String getAuthenticationMethodType(String authnMethod) {
        return authnMethod;
    }

    /**
     * Returns the list of the authentication methods supported by the service provider.
     *
     * @param serviceURL the service URL
     * @return a List containing the authentication methods
     * @throws Exception if there is no support for the service initiated by the requester with the provided name
     */
    public List getAuthenticationMethods(String serviceURL) throws Exception {
        // The same configured list is returned for every service URL; the argument is not
        // consulted.
        return authnMethodsList;
    }

    /**
     * Returns a list containing all the service URL prefixes supported by the service provider
     *
     * @return a List containing all the supported service URL prefixes
     */
    public List getServiceURLPrefixes() {
        return serviceURLPrefixes;
    }

    /**
     * Returns the list of the authentication methods requested by the service provider for the service called when
     * redirecting to the SSO profile.
     *
     * @param serviceURL the service URL
     * @return a List containing the authentication methods requested by the service provider when redirecting
     * user agent to the SSO profile
     * @throws Exception if the name of the service is not recognized
     */
    public List getServiceRequestedAuthnMethodTypes(String serviceURL) throws Exception {
        return null;
    }

    /**
     * Returns the index of the service initiated by the requester with the provided name.
     *
     * @param serviceURL the service URL
     * @return the index of the service, or -1 if it is not configured
     * @throws Exception if there is no support for the service initiated by the service provider with the provided name
     */
    public int getServiceIndex(String serviceURL) throws Exception {
        // Exact-match lookup on the whole string, so a URL that merely starts with a configured
        // prefix is not found.
        Integer serviceIndex = serviceURLPrefixesIndexesMap.get(serviceURL);
        if (serviceIndex == null) {
            // service prefix not found
            return -1;
        } else {
            return serviceIndex.intValue();
        }
    }

}
