/*
 * Stand-in for the starter of the product's configuration service client
 * (management platform, not shipped with the adapter): start loads the
 * configuration items from DWLConfiguration.properties on the classpath.
 */
package com.dalmeto.management.config.client.mbean;

import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.client.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationClientManager {

    private static final String ITEMS_FILE = "DWLConfiguration.properties";

    private static final ConfigurationClientManager instance = new ConfigurationClientManager();

    public static ConfigurationClientManager getInstance() {
        return instance;
    }

    // the product's server and deployment names are not needed to read the file
    public void start(String serverName, String deploymentName) throws ManagementException {
        Properties items = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(ITEMS_FILE)) {
            if (in == null) {
                throw new ManagementException("No configuration file " + ITEMS_FILE);
            }
            items.load(in);
        } catch (IOException e) {
            throw new ManagementException(e.getLocalizedMessage());
        }
        Configuration.getConfiguration().setItems(items);
    }
}
