/*
 * Stand-in for the configuration service's exception (management platform,
 * not shipped with the adapter).
 */
package com.dalmeto.management;

public class ManagementException extends Exception {

    public ManagementException(String message) {
        super(message);
    }
}
