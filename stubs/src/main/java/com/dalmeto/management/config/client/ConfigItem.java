/*
 * Stand-in for an item of the product's configuration service (management
 * platform, not shipped with the adapter).
 */
package com.dalmeto.management.config.client;

public class ConfigItem {

    private final String value;

    ConfigItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean getBooleanValue() {
        return Boolean.valueOf(value).booleanValue();
    }
}
