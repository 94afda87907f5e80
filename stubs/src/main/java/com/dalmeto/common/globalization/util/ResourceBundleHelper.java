/*
 * Stand-in for the product's message resolver (base platform, not shipped
 * with the adapter): hands on to ResourceBundle and MessageFormat.
 */
package com.dalmeto.common.globalization.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceBundleHelper {

    public static String resolve(String bundleName, String key) {
        return ResourceBundle.getBundle(bundleName).getString(key);
    }

    public static String resolve(String bundleName, String key, Object[] args) {
        return MessageFormat.format(resolve(bundleName, key), args);
    }
}
