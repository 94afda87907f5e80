/*
 * Stand-in for the product's logger factory (base platform, not shipped with
 * the adapter): each logger hands on to the java.util.logging logger named
 * after the class.
 */
package com.dalmeto.base.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DWLLoggerManager {

    public static IDWLLogger getLogger(Class clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return new IDWLLogger() {
            public boolean isFineEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            public void fine(String message) {
                logger.fine(message);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            public void info(String message) {
                logger.info(message);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(Throwable throwable) {
                logger.log(Level.SEVERE, throwable.getLocalizedMessage(), throwable);
            }
        };
    }
}
