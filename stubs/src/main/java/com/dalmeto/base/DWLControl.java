/*
 * Stand-in for the product's request control (base platform, not shipped with
 * the adapter). It travels in the request context, so it is serializable.
 */
package com.dalmeto.base;

import java.io.Serializable;
import java.util.HashMap;

public class DWLControl implements Serializable {

    private final HashMap configContext = new HashMap();

    public HashMap retrieveConfigContext() {
        return configContext;
    }
}
