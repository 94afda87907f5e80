/*
 * Stand-in for the product's request handler exception (base platform, not
 * shipped with the adapter).
 */
package com.dalmeto.base.exception;

public class DWLResponseException extends Exception {

    public DWLResponseException(String message) {
        super(message);
    }
}
