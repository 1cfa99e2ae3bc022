/*
 * Loads service profiles from classpath property files and checks their service indexes:
 * configured URLs give their index, others give -1, and a non-numeric index makes the constructor
 * throw ConfigurationException.
 */
package it.caltatia.icar.sp.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Test;

public class BasicServiceProfileConfigurationTest {

    @Test
    public void testServiceIndexes() throws Exception {
        BasicServiceProfileConfiguration configuration = new BasicServiceProfileConfiguration("serviceProfile.properties");

        // Indexes come from the file, not from the order of the URLs: here 3 and 1.
        assertEquals(3, configuration.getServiceIndex("/icar/reserved"));
        assertEquals(1, configuration.getServiceIndex("/icar/protected"));
        // An unknown URL gives -1 rather than an exception.
        assertEquals(-1, configuration.getServiceIndex("/icar/other"));
    }

    @Test
    public void testNonNumericIndexFails() {
        try {
            // The bad index is caught while the file is loaded, before any lookup.
            new BasicServiceProfileConfiguration("serviceProfileBadIndex.properties");
            fail("a non-numeric service index was accepted");
        } catch (ConfigurationException e) {
            // expected
        }
    }
}
