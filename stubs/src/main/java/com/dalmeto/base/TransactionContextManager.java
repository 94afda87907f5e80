/*
 * Stand-in for the product's transaction context manager (base platform, not
 * shipped with the adapter).
 */
package com.dalmeto.base;

public class TransactionContextManager {

    public static DWLControl createControl() {
        return new DWLControl();
    }
}
