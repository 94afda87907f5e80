/*
 * Stand-in for the product's logging interface (base platform, not shipped
 * with the adapter). DWLLoggerManager hands it on to java.util.logging.
 */
package com.dalmeto.base.logging;

public interface IDWLLogger {

    boolean isFineEnabled();

    void fine(String message);

    boolean isInfoEnabled();

    void info(String message);

    void error(String message);

    void error(Throwable throwable);
}
