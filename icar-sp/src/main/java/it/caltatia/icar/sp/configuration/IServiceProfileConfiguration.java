package it.caltatia.icar.sp.configuration;

import java.util.List;

/**
 * The service profile of a service provider: the service URL prefixes it protects, the index of
 * each service and the authentication methods it requests.
 */
public interface IServiceProfileConfiguration {

    /**
     * Returns the list of the authentication methods supported by the service provider.
     *
     * @param serviceURL the service URL
     * @return a List containing the authentication methods
     * @throws Exception if there is no support for the service initiated by the requester with the provided name
     */
    public List getAuthenticationMethods(String serviceURL) throws Exception;

    /**
     * Returns a list containing all the service URL prefixes supported by the service provider
     *
     * @return a List containing all the supported service URL prefixes
     */
    public List getServiceURLPrefixes();

    /**
     * Returns the index of the service initiated by the requester with the provided name.
     *
     * @param serviceURL the service URL
     * @return the index of the service, or -1 if it is not configured
     * @throws Exception if there is no support for the service initiated by the service provider with the provided name
     */
    public int getServiceIndex(String serviceURL) throws Exception;

}
