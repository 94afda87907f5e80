/*
 * Stand-in for the client of the product's configuration service (management
 * platform, not shipped with the adapter): the items are the entries of the
 * properties file that ConfigurationClientManager loads, keyed by item path.
 */
package com.dalmeto.management.config.client;

import com.dalmeto.management.ManagementException;

import java.util.Map;
import java.util.Properties;

public class Configuration {

    private static final Configuration configuration = new Configuration();

    private volatile Properties items = new Properties();

    public static Configuration getConfiguration() {
        return configuration;
    }

    public void setItems(Properties items) {
        this.items = items;
    }

    public ConfigItem getConfigItem(String path, Map configContext) throws ManagementException {
        String value = items.getProperty(path);
        if (value == null) {
            throw new ManagementException("No configuration item " + path);
        }
        return new ConfigItem(value);
    }
}
