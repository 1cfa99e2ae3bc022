package it.caltatia.icar.inf3.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.ConfigurationException;
import org.owasp.esapi.reference.DefaultSecurityConfiguration;

/**
 * Checks the values of the parameters of an HTTP request with the ESAPI
 * validator: every value must match the <code>Validator.HTTPParameterValue</code>
 * pattern and must not be longer than the maximum length.
 */
public class HTTPRequestParameterValuesValidator {

	private static final Logger logger = Logger
			.getLogger(HTTPRequestParameterValuesValidator.class);

	/**
	 * The ESAPI validation type every parameter value is checked against.
	 */
	private static final String VALIDATION_TYPE = "HTTPParameterValue";

	/**
	 * Limit applied to each single value, not to the whole request.
	 */
	private int parameterMaxLength;

	/**
	 * Reads the ESAPI configuration (<code>ESAPI.properties</code> and the
	 * validation file it names, by default <code>validation.properties</code>)
	 * from the given folder and makes it the ESAPI configuration.
	 * 
	 * @param esapiPropertiesPath
	 *            the folder holding the ESAPI configuration files
	 * @param parameterMaxLength
	 *            the maximum length of a parameter value
	 * @throws ConfigurationException
	 *             if the configuration files cannot be read
	 */
	public HTTPRequestParameterValuesValidator(String esapiPropertiesPath,
			int parameterMaxLength) {
		this.parameterMaxLength = parameterMaxLength;
		Properties esapiProperties = new Properties();
		loadProperties(esapiProperties, new File(esapiPropertiesPath,
				"ESAPI.properties"));
		// Loaded after ESAPI.properties so that Validator.ConfigurationFile, if set there, picks
		// this file. Both files go into one Properties object, so a key in the second file
		// overrides the same key in the first.
		loadProperties(esapiProperties, new File(esapiPropertiesPath,
				esapiProperties.getProperty("Validator.ConfigurationFile",
						"validation.properties")));
		// ESAPI.override replaces the static ESAPI configuration for every ESAPI user in this
		// classloader, so the last instance constructed decides the validation rules.
		ESAPI.override(new DefaultSecurityConfiguration(esapiProperties));
	}

	/**
	 * Checks every value of every parameter of the request.
	 * 
	 * @param request
	 *            the HTTP request
	 * @return true if all the values are valid, false otherwise
	 */
	public boolean validateRequestParameters(HttpServletRequest request) {
		Enumeration parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String parameterName = (String) parameterNames.nextElement();
			String[] parameterValues = request.getParameterValues(parameterName);
			// Multi-valued parameters are checked value by value; the first invalid value ends the
			// check.
			for (int i = 0; i < parameterValues.length; i++) {
				// The last argument allows null and empty values; anything else must match the
				// pattern and fit parameterMaxLength.
				if (!ESAPI.validator().isValidInput(parameterName,
						parameterValues[i], VALIDATION_TYPE,
						this.parameterMaxLength, true)) {
					logger.error("validateRequestParameters() - Invalid value for parameter "
							+ parameterName);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Any read failure becomes ESAPI's unchecked ConfigurationException, so the constructor fails
	 * instead of running with a partial configuration.
	 */
	private static void loadProperties(Properties properties, File file) {
		try {
			InputStream in = new FileInputStream(file);
			// The inner try closes the stream even when load fails; a close failure is reported
			// like a read failure.
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.error("Failed to read the ESAPI configuration file " + file
					+ ". Cause: " + e.getMessage());
			throw new ConfigurationException(
					"Failed to read the ESAPI configuration file " + file, e);
		}
	}
}
